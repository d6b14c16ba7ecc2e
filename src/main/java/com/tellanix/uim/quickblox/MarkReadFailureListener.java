/*
 * When the mark-read request fails, it logs the message under the chat error type and fails the
 * completion task of the MarkReadRunnable that registered it. The local marking done by
 * ExternalIdListener still runs.
 */
package com.tellanix.uim.quickblox;

import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;

import com.google.android.gms.tasks.OnFailureListener;

class MarkReadFailureListener
implements OnFailureListener {
    final MarkReadRunnable markReadRunnable;

    MarkReadFailureListener(MarkReadRunnable markReadRunnable) {
        this.markReadRunnable = markReadRunnable;
    }

    @Override
    public void onFailure(Exception exception) {
        ErrorLogger.getInstance().logError(QBError.Chat, exception.getMessage(), "mark chat messages read");
        this.markReadRunnable.completion.setException(exception);
    }
}
