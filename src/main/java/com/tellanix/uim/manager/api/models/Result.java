/*
 * Generic wrapper for an API reply. It reads status and msg, then builds the data payload by
 * reflection, calling a constructor of the requested class that takes the JSON payload. The Type
 * argument picks that constructor: one taking a JSONObject, one taking a JSONArray, or, for
 * previews, a JSONObject parsed from a string-valued data field. Any reflection or parse failure
 * is printed and leaves getData returning null.
 */
package com.tellanix.uim.manager.api.models;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result<T> {
    public enum Type {
        TYPE_Base,
        TYPE_Object,
        TYPE_Array,
        TYPE_Preview
    }

    private boolean status;
    private String msg;
    private T data;

    public Result(JSONObject jData, Class<T> clazz){
        // Defaults to object mode, so clazz must declare a constructor taking a JSONObject.
        process(jData, clazz, Type.TYPE_Object);
    }

    public Result(JSONObject jData, Class<T> clazz, Type type){
        process(jData, clazz, type);
    }

    private void process(JSONObject jData, Class<T> clazz, Type type){
        this.status = jData.optBoolean("status");
        this.msg = jData.optString("msg");

        // TYPE_Base matches no case, so only status and msg are read and data stays null.
        switch (type){
            case TYPE_Object:
                processObject(jData, clazz);
                break;
            case TYPE_Array:
                processArray(jData, clazz);
                break;
            case TYPE_Preview:
                processPreview(jData, clazz);
                break;
        }
    }

    private void processArray(JSONObject jObject, Class<T> clazz){
        try {
            // The payload is built only on success and never for Void, so callers that expect no
            // payload can pass Void.class; the JSONArray passed is null when data is missing or
            // not an array.
            if (status && !Void.class.isAssignableFrom(clazz)){
                data = (T) clazz.getDeclaredConstructor(JSONArray.class).newInstance(jObject.optJSONArray("data"));
            }
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void processObject(JSONObject jObject, Class<T> clazz){
        try {
            if (status && !Void.class.isAssignableFrom(clazz)){
                // Same rule as array mode; optJSONObject passes null to the constructor when data
                // is missing or not an object.
                data = (T) clazz.getDeclaredConstructor(JSONObject.class).newInstance(jObject.optJSONObject("data"));
            }
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void processPreview(JSONObject jObject, Class<T> clazz){
        try {
            // Preview mode does not check status and expects data to hold JSON text, e.g. the
            // string {"title":"x"} becomes a JSONObject with title x. A missing or unparsable
            // string makes new JSONObject throw JSONException, which is caught.
            String data = jObject.optString("data");
            this.data = (T)clazz.getDeclaredConstructor(JSONObject.class).newInstance(new JSONObject(data));
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | JSONException e) {
            e.printStackTrace();
        }
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public boolean getStatus() {
        return status;
    }
}
