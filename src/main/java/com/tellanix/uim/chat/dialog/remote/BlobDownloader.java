/*
 * Downloads the file named by the given string through the QuickBlox content API and parses its
 * body as JSON into a QBBlob. The SDK callback hands over a stream, which is read on a new thread.
 * The text is then trimmed to the payload and parsed, and the returned task is settled. A request
 * error is logged and then set on the task; an error while reading or parsing is only set on the
 * task.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;

import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;
import com.tellanix.uim.manager.api.models.QBBlob;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.io.IOUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BlobDownloader {
    public static Task<QBBlob> downloadBlob(String string) {
        TaskCompletionSource taskSource = new TaskCompletionSource();
        com.quickblox.content.QBContent.downloadFile(string).performAsync(new QBEntityCallback<InputStream>(){

            @Override
            public void onSuccess(InputStream inputStream, Bundle bundle) {
                // A value of -1 selects the regex trimming below. Any other value, including 0
                // from Bundle.getLong when the key is absent, is used directly as the character
                // count to keep.
                long l = bundle.getLong("content_length");
                // The blocking read runs on its own thread rather than inside the SDK callback.
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        // The stream is read in chunks of up to 1024 characters until read returns
                        // -1.
                        char[] cArray = new char[1024];
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
                            BufferedReader reader = new BufferedReader(streamReader);
                            int n;
                            while ((n = reader.read(cArray, 0, 1024)) != -1) {
                                stringBuilder.append(cArray, 0, n);
                            }
                            // cut the text back to the JSON payload
                            if (l == -1L) {
                                // The greedy pattern runs from a leading brace to the last closing
                                // brace on the first line, because . does not match line breaks.
                                // For example, {"blob":{}}xyz keeps its first 11 characters. If
                                // the text does not start with a brace, nothing is trimmed.
                                Matcher matcher = Pattern.compile("(^\\{.+\\})").matcher(stringBuilder.toString());
                                if (matcher.find() && matcher.groupCount() > 0) {
                                    stringBuilder.setLength(matcher.group(1).length());
                                }
                            } else {
                                // Truncates to l characters. For example, l = 20 on a 25-character
                                // text keeps the first 20.
                                stringBuilder.setLength((int)l);
                            }
                            JSONObject object = new JSONObject(stringBuilder.toString());
                            // optJSONObject gives null when the blob key is missing or is not an
                            // object, and that null is handed to the QBBlob constructor.
                            QBBlob qBBlob = new QBBlob(object.optJSONObject("blob"));
                            taskSource.setResult(qBBlob);
                            return;
                        }
                        catch (Exception exception) {
                            taskSource.setException(exception);
                            return;
                        }
                        finally {
                            // The stream is closed whether parsing succeeded or threw.
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }).start();
            }

            @Override
            public void onError(QBResponseException qBResponseException) {
                ErrorLogger.getInstance().logError(QBError.Chat, qBResponseException.getMessage(), "response, download attachment");
                taskSource.setException(qBResponseException);
            }
        });
        // Returned at once; it completes later, either from the reader thread or from onError.
        return taskSource.getTask();
    }

}
