package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.realm.RealmManager;

import e.h.a.b.h.c_2;
import e.h.a.b.h.h_2;

class ExternalIdListener
implements c_2<String[]> {
    final MarkReadRunnable markReadRunnable;

    ExternalIdListener(MarkReadRunnable markReadRunnable) {
        this.markReadRunnable = markReadRunnable;
    }

    @Override
    public void onComplete(h_2<String[]> task) {
        // there is no outcome check here, so local messages are marked on every completion, failed
        // updates included
        RealmManager.getInstance(this.markReadRunnable.quickbloxManager.account).markMessagesPerused(this.markReadRunnable.dialogId, this.markReadRunnable.externalIds, "externalID");
    }
}
