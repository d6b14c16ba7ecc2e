/*
 * Fills the whole view with a colored speech-bubble arrow shape, taking its side and color from
 * layout attributes. All three constructors go through one attribute loader. That loader sets the
 * two fields that every later draw pass reads, so the attributes are read only at construction.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tellanix.uim.BubbleStyleables;
import com.tellanix.uim.utils.ArrowDrawer;

public class BubbleView extends View {
    private int bubbleColor;
    private boolean alignRight = false;

    public BubbleView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }


    /**
     * Reads the boolean at index 1 and the color at index 0 of the BubbleStyleables.BubbleView
     * array. With no attribute set, the defaults are no right alignment and opaque ARGB
     * 255/204/82/82.
     */
    private void loadAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, BubbleStyleables.BubbleView, defStyle, 0);
        alignRight = a.getBoolean(1, false);
        bubbleColor = a.getColor(0, Color.argb(255, 204, 82, 82));

        // The TypedArray must be recycled once both values are read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // The two boolean arguments are always opposite values derived from alignRight.
        ArrowDrawer.drawArrows(canvas, rect, alignRight, !alignRight, bubbleColor);

    }
}
