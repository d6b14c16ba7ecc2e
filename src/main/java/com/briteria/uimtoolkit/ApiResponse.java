/*
 * Wraps the common reply envelope: "status" gives success, "msg" the message, and "data" is turned
 * into T through reflection. T must declare a constructor taking a JSONObject (or a JSONArray for
 * array replies) that is reachable from this package; DeviceIdResponse and Parameters both have
 * one. Reflection failures are printed and leave getData returning null.
 */
package com.briteria.uimtoolkit;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    ApiResponse(JSONObject object, Class<T> dataClass) {
        this.parse(object, dataClass, ResponseType.TYPE_Object);
    }

    private void parse(JSONObject object, Class<T> dataClass, ApiResponse.ResponseType responseType) {
        // optBoolean gives false when "status" is missing, so such replies count as failures.
        this.success = object.optBoolean("status");
        this.message = object.optString("msg");

        switch (responseType) {
            case TYPE_Preview: {
                this.parsePreview(object, dataClass);
                break;
            }
            case TYPE_Array: {
                this.parseArray(object, dataClass);
                break;
            }
            default:
                this.parseObject(object, dataClass);
        }
    }

    private void parseObject(JSONObject object, Class<T> dataClass) {
        try {
            if (this.success) {
                // Skipped when T is Void, for calls whose reply carries no data; a false status
                // also leaves data null.
                if (!Void.class.isAssignableFrom(dataClass)) {
                    // optJSONObject gives null when "data" is missing, and T's constructor then
                    // receives null; exceptions thrown inside that constructor arrive as
                    // InvocationTargetException and are only printed.
                    this.data = dataClass.getDeclaredConstructor(JSONObject.class).newInstance(new Object[]{object.optJSONObject("data")});
                }
            }
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Here "data" holds JSON text rather than an object, so it is parsed first; unlike the other
     * forms this runs whatever the status.
     */
    private void parsePreview(JSONObject object, Class<T> dataClass) {
        try {
            String strData = object.optString("data");
            this.data = dataClass.getDeclaredConstructor(JSONObject.class).newInstance(new Object[]{new JSONObject(strData)});
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | JSONException e) {
            e.printStackTrace();
        }

    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }

    private void parseArray(JSONObject object, Class<T> dataClass) {
        try {
            if (this.success) {
                if (!Void.class.isAssignableFrom(dataClass)) {
                    this.data = dataClass.getDeclaredConstructor(JSONArray.class).newInstance(new Object[]{object.optJSONArray("data")});
                }
            }
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public T getData() {
        return this.data;
    }

    public static enum ResponseType {
        TYPE_Object,
        TYPE_Array,
        TYPE_Preview;
    }
}
