/*
 * Draws a waveform from raw byte samples as connected line segments spanning the view's full width
 * and height. setWaveData stores the array and redraws, and requestClear makes the next draw pass
 * skip the wave once. A color attribute given in XML can replace the default black stroke.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.tellanix.uim.BubbleStyleables;

public class VisualizerView extends View {

    /**
     * Held by reference, not copied, so later changes the caller makes to the array appear on the
     * next draw.
     */
    private byte[] waveData;

    /**
     * Reused between draws, four floats (start x, start y, end x, end y) per segment.
     */
    private float[] points;

    private Rect bounds = new Rect();

    private Paint paint = new Paint();
    /**
     * Consumed by exactly one onDraw pass, then reset.
     */
    private Boolean clearRequested = false;


    public VisualizerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public VisualizerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, @Nullable AttributeSet attrs) {
        waveData = null;

        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        if (attrs == null)
            return;

        // For use with 'VisualizerView' in .xml layout
        TypedArray arr = context.obtainStyledAttributes(attrs, BubbleStyleables.VisualizerView);

        // Only attributes present in the XML are iterated; index 0 of the styleable array is read
        // as the stroke color and any others are ignored.
        for (int i = 0; i < arr.getIndexCount(); i++){
            int attr = arr.getIndex(i);

            switch (attr) {
                case 0:

                    int foregroundColor = arr.getColor(attr, Color.BLACK);
                    this.paint.setColor(foregroundColor);
                    break;
            }
        }

        arr.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears on attach so a reused view does not start by drawing stale data.
        this.requestClear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The wave data is kept, so the next invalidate draws it again.
        if (clearRequested) {
            clearRequested = false;
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }

        if (this.waveData == null)
            return;

        // Grows only when too short, so later draws with the same or shorter data allocate
        // nothing.
        if (this.points == null || this.points.length < this.waveData.length * 4)
            this.points = new float[this.waveData.length * 4];

        this.bounds.set(0, 0, this.getWidth(), this.getHeight());

        // Segment i joins sample i to sample i+1, so n samples give n-1 segments and fewer than
        // two samples draw nothing.
        for (int i = 0; i < this.waveData.length - 1; i++) {
            // Integer math: with width 300 and 4 samples, x runs 0, 100, 200, 300.
            this.points[i * 4]     = this.bounds.width() * i / (this.waveData.length - 1);
            // Adding 128 and casting back to byte flips the sign bit, so byte 0 becomes -128 and
            // -128 becomes 0; with height 200, -128 maps to y 0 and 127 to 100 + 12700/128 = 199.
            this.points[i * 4 + 1] = this.bounds.height() / 2 + ((byte) (this.waveData[i] + 128)) * (this.bounds.height() / 2) / 128;
            this.points[i * 4 + 2] = this.bounds.width() * (i + 1) / (this.waveData.length - 1);
            this.points[i * 4 + 3] = this.bounds.height() / 2 + ((byte) (this.waveData[i + 1] + 128)) * (this.bounds.height() / 2) / 128;
        }

        // Math.max keeps the point count at zero for an empty array instead of -4.
        canvas.drawLines(this.points, 0, Math.max(0, (this.waveData.length - 1) * 4), this.paint);
    }



    /**
     * Requests the visualizer to resets to an empty state.
     */
    public void requestClear() {
        this.clearRequested = true;
        this.invalidate();
    }


    /**
     * Sets the wave data of the visualizer.
     * @param data A byte[] containing the wave as PCM data
     */
    public void setWaveData(byte[] data) {
        this.waveData = data;
        this.invalidate();
    }


}
