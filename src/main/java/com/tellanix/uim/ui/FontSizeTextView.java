/*
 * A text view that multiplies its initial text size by the app-wide font scale once, in every
 * constructor.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.tellanix.uim.App;

public class FontSizeTextView extends AppCompatTextView {
    public FontSizeTextView(Context context) {
        super(context);
        this.applyFontScale();
    }

    private void applyFontScale() {
        // Works in pixels so the already-resolved size is scaled directly; for example, 42 px at
        // scale 1.2 becomes 50.4 px. Later setTextSize calls are not rescaled.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() * App.shared().getFontScale());
    }

    public FontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.applyFontScale();
    }

    public FontSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.applyFontScale();
    }
}
