/*
 * A menu entry built through its nested builder. build wraps the builder itself rather than
 * copying its fields, so every getter reads from the builder. As a result, builder calls made
 * after build also change the item.
 */
package com.tellanix.uim.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.tellanix.uim.R;

/**
 * 菜单项目
 */
public class MaterialListItem {
    private final MaterialListItemBuilder builder;

    /**
     * 菜单项目构造器
     */
    public static class MaterialListItemBuilder {
        private final Context context;
        protected Drawable icon;
        protected CharSequence content;
        int color;
        int padding;

        public MaterialListItemBuilder(Context context) {
            this.context = context;
            // Color defaults to the gray_2 resource until color() replaces it.
            this.color = R.color.color_gray_2;
        }

        public MaterialListItemBuilder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public MaterialListItemBuilder contentRes(@StringRes int content) {
            // Resolves the string resource through the builder's context and stores the text the
            // same way content() does.
            content(context.getString(content));
            return this;
        }

        public MaterialListItemBuilder color(int color) {
            this.color = color;
            return this;
        }

        public MaterialListItem build() {
            return new MaterialListItem(this);
        }
    }

    public int getColor() { return builder.color; }

    public CharSequence getContent() {
        return builder.content;
    }

    public Drawable getIcon() {
        return builder.icon;
    }

    public int getPadding() {
        return builder.padding;
    }

    @Override
    @NonNull
    public String toString() {
        if (getContent() != null)
            return getContent().toString();
        // Fallback text when no content was set.
        return "(no content)";
    }

    /**
     * Private, so items can only be made through the builder's build().
     */
    private MaterialListItem(MaterialListItemBuilder builder) {
        this.builder = builder;
    }

}
