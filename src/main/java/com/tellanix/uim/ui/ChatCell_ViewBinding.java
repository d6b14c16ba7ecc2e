/*
 * Fills a ChatCell's text and bubble fields from views found by id in a source view, and nulls
 * them again on unbind.
 */
package com.tellanix.uim.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class ChatCell_ViewBinding implements Unbinder {


    private ChatCell target;

    public ChatCell_ViewBinding(ChatCell target, View source) {
        this.target = target;
        target.chatContent = Utils.findRequiredViewAsType(source, R.id.chat_content, "field 'chatContent'", TextView.class);
        target.chatBubble = Utils.findRequiredViewAsType(source, R.id.chat_bubble, "field 'chatBubble'", BubbleView.class);
    }

    @Override
    public void unbind() {
        ChatCell target = this.target;
        // The first unbind nulls target, so a second unbind throws. The local copy keeps the cell
        // reachable while its fields are cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.chatContent = null;
        target.chatBubble = null;
    }
}
