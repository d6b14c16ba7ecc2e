/*
 * Holds a row of a swipeable RecyclerView list and keeps a reference to the row's foreground
 * container, which callers reach through getForeground.
 */
package com.tellanix.uim.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;

class SwipeViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup foregroundView;

    public SwipeViewHolder(View v) {
        super(v);
        ViewGroup backgroundView = v.findViewById(R.id.recycler_view_background);
        foregroundView = v.findViewById(R.id.recycler_view_foreground);
    }

    public ViewGroup getForeground() {
        return foregroundView;
    }
}
