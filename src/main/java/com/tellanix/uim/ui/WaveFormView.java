/*
 * Draws an amplitude trace as a zigzag path around the vertical middle of the view. setSamples
 * copies the given array and posts a redraw. onDraw builds the path from the samples, or draws a
 * flat middle line when they are null. The stroke color comes from R.color.style.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.tellanix.uim.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WaveFormView extends View {
    /**
     * Starts as 256 zeros, so before any setSamples call the view draws a flat zigzag on the
     * center line.
     */
    private int[] samples = new int[256];
    private final Path path = new Path();
    private Paint paint = new Paint();

    public WaveFormView(Context context) {
        super(context);
        initPaint();
    }

    public WaveFormView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public WaveFormView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        ArrayList<Paint> mpaints = new ArrayList<>();

        this.paint.setStrokeWidth(1f);
        this.paint.setAntiAlias(true);
        this.paint.setColor(ContextCompat.getColor(getContext(), R.color.style));
        this.paint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = canvas.getWidth();
        final float height = canvas.getHeight();
        this.path.reset();
        // The local reference fixes which array this pass draws even if setSamples replaces the
        // field meanwhile.
        final int[] current = samples;
        if (current != null) {
            buildWavePath(current, width, height);
        } else {
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            buildSilencePath(width, height);
        }
        canvas.drawPath(this.path, paint);
    }

    private void buildSilencePath(float width, float height) {
        final int start = (int) (height * .5f);
        this.path.moveTo(0, start);
        this.path.lineTo(width, start);
    }


    /**
     * Copies the input so callers may reuse their buffer; postInvalidate lets this be called from
     * a non-UI thread.
     */
    public void setSamples(@Nullable int[] samples) {
        this.samples = null;
        if(samples != null) {
            this.samples = Arrays.copyOf(samples, samples.length);
        }
        postInvalidate();
    }


    private void buildWavePath(int[] samples, float width, float height) {
        final float xStep = width / (float) samples.length;
        // A sample of 22050 spans the whole height on each side; with height 441, a sample of
        // 11025 reaches 220.5 pixels above and below center.
        final float yStep = height / 22050.0f;
        final int start = (int) (height * .5f);
        this.path.moveTo(0, start);
        // Starts at 1, so sample 0 only marks the starting point at center; each later sample adds
        // a peak half a step before x and a mirrored trough at x.
        for (int i = 1; i < samples.length; ++i) {
            final float ySize = samples[i] * yStep;
            final float x = i * xStep;
            this.path.lineTo(x - xStep / 2f, start - ySize);
            this.path.lineTo(x, start + ySize);
        }

        this.path.lineTo(width, start);
    }

}
