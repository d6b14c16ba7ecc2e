package com.tellanix.uim.ui;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

/**
 * An @mention typed into the chat editor: "@name" shown in the given colour, carrying the
 * mentioned user. On send, toString() (the text the editor shows) is replaced by getKnockText(),
 * the <knock>@name</knock> form that ChatMessageAdapter and ChatListAdapter read back.
 * The editor id, the text's pixel size and the flag describe where the mention sits; colouring
 * the text needs none of them.
 */
public class MentionSpan extends ForegroundColorSpan {

    private final long userId;
    private final String name;

    public MentionSpan(Context context, int editorId, int color, int width, int height, boolean editable,
                       long userId, String name) {
        super(color);
        this.userId = userId;
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public String getKnockText() {
        return "<knock>@" + name + "</knock>";
    }

    @Override
    public String toString() {
        return "@" + name;
    }
}
