/*
 * Feeds server domains into a Spinner. newDatas turns each domain into an item holding its id and
 * a "name (domain)" label, replaces the items and refreshes. Every range notification from the
 * view model also triggers a full refresh, because a BaseAdapter offers no finer notifications.
 * The selected view and the drop-down rows use different layouts, and one helper fills both by
 * writing the label into view_text.
 */
package com.tellanix.uim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 域列表用于显示域列表的下拉框
 */
public class DomainSpinnerAdapter extends BaseAdapter
        implements SpinnerAdapter, ViewModelApprise<Collection<ServerDomain>> {
    /**
     * Spinner entry that keeps only the domain id and its display label.
     */
    public class DomainSpinnerItem {
        private String id;
        private String label;

        DomainSpinnerItem(String id, String label, boolean isEnable, boolean isVerification) {
            this.id = id;
            this.label = label;
        }

        @Override
        @NonNull
        public String toString() {
            return label;
        }

        public String getId() {
            return id;
        }

    }

    private List<DomainSpinnerItem> items = new ArrayList<>();

    @Override
    public void changed(int type, int positionStart, int itemCount) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * A recycled convertView is filled again without inflating, so the layout id only matters when
     * a new view is created.
     */
    private View inflateItem(final int position, View convertView, ViewGroup parent, @LayoutRes int id) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(id, null);
        }
        DomainSpinnerItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.view_text)).setText(item.label);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent, R.layout.spinner_item_state);
    }

    @Override
    public DomainSpinnerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the hash of the domain id string, so the same domain gets the same id
        // across refreshes.
        return getItem(position).id.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent, R.layout.spinner_item_state_switch);
    }

    @Override
    public void inserted(int type, int positionStart, int itemCount) {
        notifyDataSetChanged();
    }

    @Override
    public void moved(int type, int fromPosition, int toPosition) {
        notifyDataSetChanged();
    }

    @Override
    public void newDatas(int type, Collection<ServerDomain> domains) {
        items.clear();
        // addAll walks the transformed view once and creates the items now, so later edits to the
        // caller's collection do not reach this list.
        items.addAll(toItems(domains));
        notifyDataSetChanged();
    }

    @Override
    public void removed(int type, int positionStart, int itemCount) {
        notifyDataSetChanged();
    }

    public Collection<DomainSpinnerItem> toItems(Collection<ServerDomain> domains) {
        // Collections2.transform returns a lazy view that calls apply on each iteration. Example:
        // display name "Home" and domain "host" give "Home (host)", with a space, unlike the list
        // adapter's label.
        return Collections2.transform(domains, new Function<ServerDomain, DomainSpinnerItem>() {
            @Override
            public DomainSpinnerItem apply(ServerDomain domain) {
                return new DomainSpinnerItem(
                        domain.getId(),
                        String.format("%s (%s)", domain.getDisplayName(), domain.getDomain()),
                        domain.isActive(), domain.isVerification()
                );
            }
        });
    }
}
