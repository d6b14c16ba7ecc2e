/*
 * Runs when the mark-read request finishes, whether it succeeded or failed. It marks the same
 * messages of the dialog, matched by their external ids, in the local store that RealmManager
 * gives for the manager's account.
 */
package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.realm.RealmManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ExternalIdListener
implements OnCompleteListener<String[]> {
    final MarkReadRunnable markReadRunnable;

    ExternalIdListener(MarkReadRunnable markReadRunnable) {
        this.markReadRunnable = markReadRunnable;
    }

    @Override
    public void onComplete(Task<String[]> task) {
        RealmManager.getInstance(this.markReadRunnable.quickbloxManager.account).markMessagesPerused(this.markReadRunnable.dialogId, this.markReadRunnable.externalIds, "externalID");
    }
}
