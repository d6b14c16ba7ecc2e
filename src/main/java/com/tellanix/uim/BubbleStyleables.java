package com.tellanix.uim;

/**
 * Attribute arrays of the app's custom views, as declared in res/values/attrs.xml. BubbleView reads
 * index 0 as its colour and index 1 as its side; VisualizerView reads index 0 as its line colour.
 */
public final class BubbleStyleables {
    public static final int[] BubbleView = R.styleable.BubbleView;
    public static final int[] VisualizerView = R.styleable.VisualizerView;

    private BubbleStyleables() {
    }
}
