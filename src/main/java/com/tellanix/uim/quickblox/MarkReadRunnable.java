/*
 * Sends one mark-read request for a dialog through the manager's chatService and attaches three
 * listeners on the manager's executor. ExternalIdListener marks the messages locally on any
 * outcome, while MarkReadSuccessListener and MarkReadFailureListener settle completion. The
 * listeners read this object's fields, so it is the state they share. At the end of run it drops
 * its own pending posts from normalHandler.
 */
package com.tellanix.uim.quickblox;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.core.helper.StringifyArrayList;

import java.util.Collection;

class MarkReadRunnable
implements Runnable {
    final QuickbloxManager quickbloxManager;
    final String dialogId;
    /**
     * Passed as the second and third arguments of markMessagesRead, each wrapped in a
     * StringifyArrayList.
     */
    final Collection occupantsToAdd;
    final Collection occupantsToRemove;
    final String[] externalIds;
    /**
     * Completed with null on success or with the exception on failure by the two listeners.
     */
    final TaskCompletionSource completion;

    MarkReadRunnable(QuickbloxManager quickbloxManager, String string, Collection collection, Collection collection2, String[] stringArray, TaskCompletionSource taskSource) {
        this.quickbloxManager = quickbloxManager;
        this.dialogId = string;
        this.occupantsToAdd = collection;
        this.occupantsToRemove = collection2;
        this.externalIds = stringArray;
        this.completion = taskSource;
    }

    @Override
    public void run() {
        Task task = this.quickbloxManager.chatService.markMessagesRead(this.dialogId, new StringifyArrayList<String>(this.occupantsToAdd), new StringifyArrayList<String>(this.occupantsToRemove));
        task.addOnCompleteListener(this.quickbloxManager.executor, new ExternalIdListener(this));
        task.addOnSuccessListener(this.quickbloxManager.executor, new MarkReadSuccessListener(this));
        task.addOnFailureListener(this.quickbloxManager.executor, new MarkReadFailureListener(this));
        // Removing pending posts of this same runnable means that a copy scheduled again before
        // this run does not fire a second time.
        this.quickbloxManager.normalHandler.removeCallbacks(this);
    }
}
