package com.tellanix.uim.utils;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Image file checks.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * True when the file's EXIF orientation asks for the picture to be turned or mirrored before it
     * is shown; false for an upright picture, one without EXIF data, or an unreadable file.
     */
    public static boolean isRotated(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED;
        } catch (IOException e) {
            return false;
        }
    }
}
