/*
 * Downloads one URL on a background thread into the app file directory and hands the file to a
 * callback. The body is written to a timestamp-named temporary file and its content type is
 * sniffed with simplemagic. The file is then renamed with the detected extension, or mp4 when none
 * is found. Success reaches onSuccess through onPostExecute on the UI thread.
 */
package com.tellanix.uim.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.tellanix.uim.App;
import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Void, File> {
    public interface DownloadCallback {
        public void onSuccess(File file);
        public void onFailure();
    }

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    public DownloadCallback callback = null;


    public DownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }



    @Override
    protected File doInBackground(String... strings) {
        File file = null;
        HttpURLConnection con = null;
        // Only the first argument is used.
        String target_url = strings[0];

        try {
            URL url = new URL(target_url);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();

            // For an HTTP error status HttpURLConnection throws here, which lands in the
            // IOException branch.
            InputStream inputStream = con.getInputStream();

            byte[] buffer = new byte[1024];
            int c = 0;
            BufferedInputStream in = new BufferedInputStream(inputStream, 1024);
            // Named only by timestamp, without an extension, until the type is known.
            File tmpFile = new File(App.fileDir, MediaFileUtils.getCurrentTimestamp());
            FileOutputStream out = new FileOutputStream(tmpFile);

            try {
                while ((c = in.read(buffer, 0, 1024)) != -1) {
                    out.write(buffer, 0, c);
                }
            } finally {
                out.close();
                // c is -1 only when the loop reached end of stream, so a read or write that throws
                // leaves the partial file deleted.
                if (c != -1) {
                    tmpFile.delete();
                }
                in.close();
            }

            ContentInfoUtil filetype = new ContentInfoUtil();
            ContentInfo match = filetype.findMatch(tmpFile);
            // A failed match and a match without extensions both lead to the mp4 default below.
            String[] mediaTypes = match == null ? null : match.getFileExtensions();

            String extension = "mp4";
            if(mediaTypes != null) {
                extension = mediaTypes[0];
            }

            // This is a second timestamp call, so the final name may differ from the temporary
            // one.
            file = new File(App.fileDir, MediaFileUtils.getCurrentTimestamp() + "." + extension);
            tmpFile.renameTo(file);

            Log.i("DownloadTask", "File: " + file.getAbsolutePath());
        }
        catch(IOException ex)
        {
            // onFailure runs here on the worker thread; onPostExecute then reports nothing.
            ex.printStackTrace();
            // Notify callback
            callback.onFailure();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Notify callback
            callback.onFailure();
        }
        finally {
            if(con != null) {
                Log.i("DownloadTask", "HttpURLConnection disconnect");
                con.disconnect();
            }
        }

        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        // A null file was already reported through onFailure.
        if(file != null)
            callback.onSuccess(file);
    }
}
