/*
 * A chat message row that recolors its text and bubble views by sender. The two view fields are
 * package-visible so that a binder in this package can fill them, and setColor needs them bound
 * first or it dereferences null.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.tellanix.uim.R;

public class ChatCell extends ConstraintLayout {
    TextView chatContent;
    BubbleView chatBubble;

    private Unbinder unbinder;

    protected ChatCell(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public void setColor(boolean isMe) {

        // When isMe is true, the text is dark on white_2; otherwise it is white on blue_1. The
        // bubble uses the same background as the text, so the two read as one shape.
        chatContent.setTextColor(getResources().getColor(isMe ? R.color.color_black_1 : R.color.color_white_1));
        chatContent.setBackgroundColor(getResources().getColor(isMe ? R.color.color_white_2 : R.color.color_blue_1));
        chatBubble.setBackgroundColor(getResources().getColor(isMe ? R.color.color_white_2 : R.color.color_blue_1));
    }
}
