/*
 * Converts dp and sp sizes to pixels using the context's display metrics, and formats non-negative
 * ints as at least two-digit strings for display.
 */
package cn.iwgang.countdownview;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Internal Class
 */
final class f_2 {
    public static int a(Context context, float dp) {
        if(dp <= 0) return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5.
        return (int)(dp * dm.density + 0.5f);
    }

    public static float b(Context context, float sp) {
        if(sp <= 0) return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return sp * dm.scaledDensity;
    }

    public static String a(int value) {
        // Values above 99 drop their last digit, so 123 gives "12"; values up to 9 get a leading
        // zero, so 7 gives "07".
        if(value > 99)
            return String.valueOf(value / 10);
        if(value <= 9)
            return "0" + value;

        return String.valueOf(value);
    }

    public static String b(int value) {
        if(value < 10)
            return "0" + value;

        return String.valueOf(value);
    }
}
