/*
 * A text view for HTML with clickable links, paired with a movement method that decides whether a
 * touch lands on a link. SpanTouchMethod writes that outcome into the view's linkTouched flag, and
 * the view's onTouchEvent returns the flag, so touches off links fall through to parent views. The
 * flag changes only while SpanTouchMethod is the installed movement method; otherwise it stays
 * false.
 */
package com.tellanix.uim.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextView extends FontSizeTextView {

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    private boolean linkTouched;

    // Consumes the touch only when the movement method found a link under it
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The super call must come first because it runs the movement method, which updates
        // linkTouched for this event before the flag is read.
        super.onTouchEvent(event);

        boolean linkTouched = this.linkTouched;
        return linkTouched;

    }

    public void setTextViewHTML(String html) {
        // Html.fromHtml turns anchors into URLSpan objects, which are ClickableSpan subclasses
        // that the movement method can find.
        Spanned sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }

    public static class SpanTouchMethod extends LinkMovementMethod {
        /**
         * A lazily created singleton shared by every view that installs it, so pressCount is
         * shared across those views. It has no synchronization.
         */
        private static SpanTouchMethod instance;
        /**
         * Incremented on each DOWN that lands on a link. Reset to 0 on an UP over a link and on
         * any DOWN or UP off a link.
         */
        int pressCount = 0;

        public static SpanTouchMethod getInstance() {
            if (instance == null)
                instance = new SpanTouchMethod();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                // Converts view coordinates to layout coordinates by subtracting total padding and
                // adding scroll. For example, y=50 with top padding 10 and scrollY 30 gives layout
                // y=70.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // An empty range at off returns every clickable span that covers that offset, and
                // only the first one found is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (widget instanceof LinkTextView)
                        ((LinkTextView) widget).linkTouched = true;

                    // On UP, the click fires unless 20 or more link DOWNs have piled up since the
                    // last reset, and the counter is then cleared. On DOWN, the counter grows and
                    // the link's text range is selected as a highlight.
                    if (action == MotionEvent.ACTION_UP) {
                        if (pressCount < 20) {
                            link[0].onClick(widget);
                        }
                        this.pressCount = 0;
                    } else {
                        this.pressCount += 1;
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    // Off a link, the flag is cleared so the view does not consume the event and
                    // the highlight is dropped. Touch still processes the event for scrolling, but
                    // false is returned.
                    this.pressCount = 0;
                    if (widget instanceof LinkTextView)
                        ((LinkTextView) widget).linkTouched = false;
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            // MOVE, CANCEL and other actions go straight to Touch and leave linkTouched as the
            // last DOWN or UP set it.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
