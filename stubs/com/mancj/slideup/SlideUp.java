/*
 * Stand-in for SlideUp-Android's SlideUp (com.mancj.slideup), which no package registry serves. Only what the
 * app uses: a view that slides in from the start, end, top or bottom edge. A drag on the view, or on the view
 * given to withSlideFromOtherView, moves it; on release it settles shown or hidden, whichever is nearer.
 * Listeners get the slide as a percentage (0 = shown, 100 = hidden) and each change of visibility.
 */
package com.mancj.slideup;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class SlideUp implements View.OnTouchListener {
    private static final String TAG = "SlideUp";

    public enum State {
        HIDDEN,
        SHOWED
    }

    public interface Listener {
        interface Events extends Listener {
            void onSlide(float percent);

            void onVisibilityChanged(int visibility);
        }
    }

    private final View sliderView;
    private final List<Listener> listeners;
    private final boolean horizontal;
    private final int direction;
    private final boolean loggingEnabled;
    private float percent;
    private float touchStart;
    private float percentAtTouch;
    private ValueAnimator animator;

    @SuppressLint("ClickableViewAccessibility")
    SlideUp(SlideUpBuilder builder) {
        sliderView = builder.sliderView;
        listeners = builder.listeners;
        loggingEnabled = builder.loggingEnabled;
        int gravity = Gravity.getAbsoluteGravity(builder.startGravity, sliderView.getLayoutDirection());
        horizontal = gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
        // the way the view moves to hide: towards its start edge
        direction = (gravity == Gravity.LEFT || gravity == Gravity.TOP) ? -1 : 1;
        sliderView.setOnTouchListener(this);
        if (builder.alsoScrollView != null) {
            builder.alsoScrollView.setOnTouchListener(this);
        }
        percent = builder.startState == State.HIDDEN ? 100f : 0f;
        sliderView.setVisibility(percent == 100f ? View.GONE : View.VISIBLE);
        notifyVisibility(sliderView.getVisibility());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float position = horizontal ? event.getRawX() : event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                touchStart = position;
                percentAtTouch = percent;
                return true;
            case MotionEvent.ACTION_MOVE:
                float size = size();
                if (size > 0) {
                    setPercent(percentAtTouch + direction * (position - touchStart) * 100f / size);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle(percent < 50f ? 0f : 100f);
                return true;
            default:
                return false;
        }
    }

    private float size() {
        int size = horizontal ? sliderView.getWidth() : sliderView.getHeight();
        if (size == 0 && sliderView.getParent() instanceof View) {
            View parent = (View) sliderView.getParent();
            size = horizontal ? parent.getWidth() : parent.getHeight();
        }
        return size;
    }

    private void settle(float target) {
        animator = ValueAnimator.ofFloat(percent, target);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> setPercent((float) animation.getAnimatedValue()));
        animator.start();
    }

    private void setPercent(float value) {
        percent = Math.max(0f, Math.min(100f, value));
        float offset = direction * size() * percent / 100f;
        if (horizontal) {
            sliderView.setTranslationX(offset);
        } else {
            sliderView.setTranslationY(offset);
        }
        int visibility = percent == 100f ? View.GONE : View.VISIBLE;
        if (sliderView.getVisibility() != visibility) {
            sliderView.setVisibility(visibility);
            notifyVisibility(visibility);
        }
        if (loggingEnabled) {
            Log.d(TAG, "slide " + percent);
        }
        for (Listener listener : listeners) {
            // Only Listener.Events implementations get callbacks; the library also has separate
            // Slide and Visibility listener kinds, which this stub does not have.
            if (listener instanceof Listener.Events) {
                ((Listener.Events) listener).onSlide(percent);
            }
        }
    }

    private void notifyVisibility(int visibility) {
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Events) {
                ((Listener.Events) listener).onVisibilityChanged(visibility);
            }
        }
    }
}
