package com.tellanix.uim.quickblox;

import e.h.a.b.h.e_2;

class MarkReadSuccessListener
implements e_2<String[]> {
    final MarkReadRunnable markReadRunnable;

    MarkReadSuccessListener(MarkReadRunnable markReadRunnable) {
        this.markReadRunnable = markReadRunnable;
    }

    @Override
    public void onSuccess(String[] stringArray) {
        // completes with null; the returned String array is not passed on
        this.markReadRunnable.completion.a((Object) null);
    }
}
