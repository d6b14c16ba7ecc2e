/*
 * When the mark-read request succeeds, it completes the runnable's completion task with a null
 * result; the returned array is not used.
 */
package com.tellanix.uim.quickblox;

import com.google.android.gms.tasks.OnSuccessListener;

class MarkReadSuccessListener
implements OnSuccessListener<String[]> {
    final MarkReadRunnable markReadRunnable;

    MarkReadSuccessListener(MarkReadRunnable markReadRunnable) {
        this.markReadRunnable = markReadRunnable;
    }

    @Override
    public void onSuccess(String[] stringArray) {
        this.markReadRunnable.completion.setResult((Object) null);
    }
}
