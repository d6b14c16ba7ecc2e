/*
 * Stand-in for SlideUp-Android's SlideUpBuilder (com.mancj.slideup), which no package registry serves. Only the
 * members the app calls: it collects the settings of a SlideUp and builds it.
 */
package com.mancj.slideup;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlideUpBuilder {
    final View sliderView;
    final List<SlideUp.Listener> listeners = new ArrayList<>();
    int startGravity = Gravity.BOTTOM;
    boolean loggingEnabled;
    SlideUp.State startState = SlideUp.State.HIDDEN;
    View alsoScrollView;

    public SlideUpBuilder(View sliderView) {
        this.sliderView = sliderView;
    }

    public SlideUpBuilder withListeners(SlideUp.Listener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public SlideUpBuilder withStartGravity(int gravity) {
        this.startGravity = gravity;
        return this;
    }

    public SlideUpBuilder withLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
        return this;
    }

    public SlideUpBuilder withStartState(SlideUp.State state) {
        this.startState = state;
        return this;
    }

    /** Drags on the given view move the slider too. */
    public SlideUpBuilder withSlideFromOtherView(View view) {
        this.alsoScrollView = view;
        return this;
    }

    public SlideUp build() {
        return new SlideUp(this);
    }
}
