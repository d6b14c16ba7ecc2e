// Stand-in for the QuickBlox Android SDK (com.quickblox.content): file storage requests, run by the
// in-process backend.
package com.quickblox.content;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.server.Performer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class QBContent {
    public static Performer<QBFile> uploadFileTask(File file, boolean isPublic, String tags, QBProgressCallback progress) {
        return QuickbloxBackend.get().request((client, params) -> {
            String[] stored = QuickbloxBackend.get().upload(client, file, isPublic);
            if (progress != null) progress.onProgressUpdate(100);
            return new QBFile(Integer.valueOf(stored[0]), stored[1]);
        });
    }

    /**
     * The blob's record ({"blob":{id, uid, content_type, name, size, ...}}), which is what the app reads from
     * this request; params carries its "content_length". The bytes are served at QBFile's urls.
     */
    public static Performer<InputStream> downloadFile(String fileIdOrUid) {
        return QuickbloxBackend.get().request((client, params) -> {
            byte[] record = QuickbloxBackend.get().blobRecord(client, fileIdOrUid);
            params.putLong("content_length", record.length);
            return new ByteArrayInputStream(record);
        });
    }
}
