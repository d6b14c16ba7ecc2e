/*
 * Supplies the rows of a MaterialDialog list through the library's MDAdapter hook. Items are
 * appended with addItem, and each append is announced as an insert at the end. The dialog passes
 * itself in through setDialog, and rows bind only after that, taking the text color and regular
 * font from the dialog's builder. Each row shows the item text and an optional icon tinted with
 * the item color. A tap calls the listener with the dialog, the row position and its item.
 */
package com.tellanix.uim.adapter;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * MaterialDialog的列表适配器
 */
public class MaterialListAdapter extends
        RecyclerView.Adapter<MaterialListAdapter.MaterialListViewHolder> implements com.afollestad.materialdialogs.internal.MDAdapter {
    private MaterialListItemListener listener;
    private MaterialDialog dialog;
    /**
     * The initial capacity of 4 only sizes the backing array; more items can still be added.
     */
    private List<MaterialListItem> items = new ArrayList<>(4);

    public MaterialListAdapter(MaterialListItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 添加菜单项目
     * @param item
     */
    public void addItem(MaterialListItem item) {
        items.add(item);
        // Example: adding a third item notifies an insert at position 2.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public MaterialListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.md_list_item_layout, parent, false);
        return new MaterialListViewHolder(view, this);
    }

    public MaterialListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void setDialog(@NonNull MaterialDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onBindViewHolder(MaterialListViewHolder midVh, int index) {
        // Until setDialog has run there is no builder to read colors and font from, so the row is
        // left as inflated.
        if (dialog == null) {
            return;
        }

        MaterialListItem item = items.get(index);
        if (item.getIcon() != null) {
            midVh.icon.setVisibility(View.VISIBLE);
            midVh.icon.setImageDrawable(item.getIcon());
            midVh.icon.setPadding(item.getPadding(), item.getPadding(), item.getPadding(), item.getPadding());
            // The color filter tints the icon's background drawable. SRC_ATOP means only its
            // painted area takes the item color.
            midVh.icon.getBackground().setColorFilter(item.getColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            midVh.icon.setVisibility(View.GONE);
        }
        midVh.title.setTextColor(dialog.getBuilder().getItemColor());
        midVh.title.setText(item.getContent());
        dialog.setTypeface(midVh.title, dialog.getBuilder().getRegularFont());
    }

    /**
     * MaterialDialog的列表控制器
     */
    static class MaterialListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        /**
         * The holder is static, so it keeps an explicit adapter reference to reach the listener,
         * dialog and items.
         */
        final MaterialListAdapter adapter;

        MaterialListViewHolder(View itemView, MaterialListAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.title);
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.listener != null) {
                // The position is read when the tap happens, so the index and the item match the
                // row's current place in the list.
                adapter.listener.onMaterialListItemSelected(
                        adapter.dialog,
                        getAdapterPosition(),
                        adapter.getItem(getAdapterPosition())
                );
            }
        }
    }

    /**
     * 一个菜单项目被选择回调接口
     */
    public interface MaterialListItemListener {
        void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialListItem item);
    }
}
