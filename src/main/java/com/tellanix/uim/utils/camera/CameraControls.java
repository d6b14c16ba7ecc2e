package com.tellanix.uim.utils.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

/**
 * The camera screen's button bar: switch camera, flash on/off and shutter, laid out as its
 * children. Each button acts when the finger lifts; the screen holding the bar gets the actions
 * through its Listener.
 */
public class CameraControls extends LinearLayout {

    public interface Listener {
        void onSwitchFacing();

        void onFlash(boolean on);

        void onCapture();
    }

    ImageView facingButton;
    ImageView flashButton;
    private Listener listener;

    public CameraControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean onTouchFacing(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onSwitchFacing();
        }
        return true;
    }

    boolean onTouchFlash(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            flashButton.setSelected(!flashButton.isSelected());
            listener.onFlash(flashButton.isSelected());
        }
        return true;
    }

    boolean onTouchCapture(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onCapture();
        }
        return true;
    }
}
