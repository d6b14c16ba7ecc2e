/*
 * Draws a fixed gray frame over an editable text field: the constructor prepares one stroke paint,
 * and every draw pass paints four edge lines after the normal text rendering.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class BoxEditTextView extends AppCompatEditText {

    private Paint borderPaint;


    public BoxEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(10);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // Each line runs along an edge, so half of the 10-pixel stroke lies outside the view's
        // bounds.
        c.drawLine(0, 0, 0, getHeight(), borderPaint);
        c.drawLine(getWidth(), 0, getWidth(), getHeight(), borderPaint);
        c.drawLine(0, 0, getWidth(), 0, borderPaint);
        c.drawLine(0, getHeight(), getWidth(), getHeight(), borderPaint);

    }


}
