/*
 * Looks up string and colour resources through the application Context from App.shared(), so
 * callers need no Context of their own.
 */
package com.tellanix.uim.utils;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.tellanix.uim.App;

/**
 * The app's strings and colours, for code that holds no Context.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(@StringRes int id) {
        return App.shared().getApplicationContext().getString(id);
    }

    /**
     * Gives the same result as getString, which it calls.
     */
    public static String getString2(@StringRes int id) {
        return getString(id);
    }

    /**
     * Returns the resolved colour value, not the resource id; ContextCompat chooses the lookup
     * that suits the device's API level.
     */
    public static int getColor2(@ColorRes int id) {
        return ContextCompat.getColor(App.shared().getApplicationContext(), id);
    }
}
