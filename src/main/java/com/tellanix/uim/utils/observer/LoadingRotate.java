/*
 * Immutable event carrying one stop flag, fixed at construction.
 */
package com.tellanix.uim.utils.observer;

public class LoadingRotate {
    private boolean stop = false;
    /**
     * 旋转结束
     */
    public LoadingRotate(boolean isStop) {
        stop = isStop;
    }

    public boolean isStop() {
        return stop;
    }
}
