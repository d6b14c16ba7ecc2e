package com.tellanix.uim.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * True when the photo's EXIF orientation turns it a quarter turn, so its stored width and
     * height are swapped on screen. A file without readable EXIF data is not rotated.
     */
    public static boolean isRotated(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270
                    || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        } catch (IOException e) {
            return false;
        }
    }
}
