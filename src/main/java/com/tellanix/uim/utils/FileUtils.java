package com.tellanix.uim.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files on the device: paths behind picked content, pictures saved under the app's "uim" folder
 * (the folder MediaFileUtils.copyToStorage uses), and the notification sound.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * The file path behind a picked Uri: the path of a file:// Uri, or the data column of a
     * content:// Uri; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no path for " + uri, e);
        }
        return null;
    }

    /** The picture at path as a drawable, or null when it cannot be read. */
    public static Drawable loadDrawable(String path) {
        if (path == null) return null;
        return Drawable.createFromPath(path);
    }

    /**
     * Saves the bitmap as JPEG (jpeg true) or PNG into the app's folder under name, adding the
     * extension when name has none. Returns the file, or null when it could not be written.
     */
    public static File saveBitmap(Bitmap bitmap, String name, boolean jpeg) {
        if (bitmap == null || name == null) return null;
        File folder = new File(Environment.getExternalStorageDirectory(), "uim");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        String fileName = name.contains(".") ? name : name + (jpeg ? ".jpg" : ".png");
        File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            return file;
        } catch (IOException e) {
            Log.w(TAG, "could not save " + file, e);
            return null;
        }
    }

    /** The device's default notification sound. */
    public static Uri getNotificationUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
