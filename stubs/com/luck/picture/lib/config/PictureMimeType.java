/*
 * Stand-in for PictureSelector 2.2's PictureMimeType (com.luck.picture.lib), which no package registry serves.
 * Only the members the app calls: the "all media" choice, a file's MIME type from its name, and the kind of
 * media a MIME type is (1 image, 2 video, 3 audio, 0 anything else).
 */
package com.luck.picture.lib.config;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

public final class PictureMimeType {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    private PictureMimeType() {
    }

    public static int ofAll() {
        return 0;
    }

    public static String fileToType(File file) {
        String name = file.getName();
        String type = URLConnection.guessContentTypeFromName(name);
        int dot = name.lastIndexOf('.');
        if (type == null && dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return type != null ? type : "";
    }

    public static int isPictureType(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return TYPE_IMAGE;
        }
        if (mimeType.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        if (mimeType.startsWith("audio/")) {
            return TYPE_AUDIO;
        }
        return 0;
    }
}
