package com.tellanix.uim.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws a chat bubble filling the given bounds: a rounded body with a small arrow on the right
 * and/or left edge, near the top, in one colour.
 */
public final class ArrowDrawer {

    private ArrowDrawer() {
    }

    public static void drawArrows(Canvas canvas, RectF bounds, boolean right, boolean left, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // the arrow takes a tenth of the width (at most 24 px) on each side that has one
        float arrow = Math.min(24f, bounds.width() / 10f);
        RectF body = new RectF(bounds.left + (left ? arrow : 0), bounds.top,
                bounds.right - (right ? arrow : 0), bounds.bottom);
        float radius = Math.min(body.width(), body.height()) / 4f;
        canvas.drawRoundRect(body, radius, radius, paint);

        float top = bounds.top + radius;
        Path path = new Path();
        if (right) {
            path.moveTo(body.right, top);
            path.lineTo(bounds.right, top + arrow / 2f);
            path.lineTo(body.right, top + arrow);
            path.close();
        }
        if (left) {
            path.moveTo(body.left, top);
            path.lineTo(bounds.left, top + arrow / 2f);
            path.lineTo(body.left, top + arrow);
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
