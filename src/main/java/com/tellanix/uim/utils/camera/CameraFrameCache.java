/*
 * Holds the latest picture bytes and a capturing flag in static fields, so every caller in the
 * process shares one copy. clear resets only the picture data, because setCameraListener and
 * setTimestamp have no effect, and it leaves the capturing flag as it was.
 */
package com.tellanix.uim.utils.camera;

import com.wonderkiln.camerakit.Size;

public class CameraFrameCache {

    private static byte[] pictureData;

    private static boolean capturing;

    public static void setPictureData(byte[] pictureData) {
        CameraFrameCache.pictureData = pictureData;
    }

    public static byte[] getPictureData() {
        return pictureData;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Does not reset the capturing flag.
     */
    public static void clear() {
        setPictureData(null);
        setCameraListener(null);
        setTimestamp(0);
    }

    public static void setCapturing(boolean capturing) {
        CameraFrameCache.capturing = capturing;
    }

    public static void setCameraListener(Size cl) {
        // noop
    }

    public static void setTimestamp(long timestamp) {
        // noop
    }
}
