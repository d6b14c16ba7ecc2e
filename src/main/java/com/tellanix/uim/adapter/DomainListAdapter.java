/*
 * Shows server domains in a RecyclerView, each row with a label and an on/off switch. It receives
 * data as a ViewModelApprise: newDatas replaces the whole backing list. The changed, inserted,
 * moved and removed calls pass their ranges straight to the matching RecyclerView notifications
 * and ignore the type argument. A tap on a row or a flip of its switch is sent to the listener
 * with the domain id bound to that row.
 */
package com.tellanix.uim.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DomainListAdapter extends RecyclerView.Adapter<DomainListAdapter.DomainViewHolder>
        implements ViewModelApprise<Collection<ServerDomain>> {
    private DomainActionListener listener;
    /**
     * Owned by the adapter; newDatas copies into it instead of keeping the caller's collection.
     */
    private List<ServerDomain> domains = new ArrayList<ServerDomain>();

    public interface DomainActionListener {
        void onClickDomain(String domainId);
        void onSwitchDomainActive(String domainId, boolean checked);
    }

    class DomainViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private SwitchButton switchButton;

        // 域名ID
        private String domainId = null;

        public DomainViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // domainId stays null until the holder is first bound, so a tap or switch
                    // change before that is dropped.
                    if (TextUtils.isEmpty(domainId)) {
                        return;
                    }
                    // The listener is optional; while none is set, events are ignored.
                    if (listener != null) {
                        listener.onClickDomain(domainId);
                    }
                }
            });
            this.label = itemView.findViewById(R.id.view_text);
            this.switchButton = itemView.findViewById(R.id.view_switch_active_signin);
            this.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (TextUtils.isEmpty(domainId)) {
                        return;
                    }
                    if (listener != null) {
                        listener.onSwitchDomainActive(domainId, isChecked);
                    }
                }
            });
        }

    }

    @Override
    public void changed(int type, int positionStart, int itemCount) {
        // Positions are forwarded unchanged, so they have to refer to the list already stored in
        // domains.
        notifyItemRangeChanged(positionStart, itemCount);
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    @Override
    public void inserted(int type, int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void moved(int type, int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void removed(int type, int positionStart, int itemCount) {
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    @Override
    public void onBindViewHolder(DomainListAdapter.DomainViewHolder holder, int position) {
        ServerDomain domain = domains.get(position);
        holder.domainId = domain.getId();
        // The label is the display name followed by the domain in parentheses with no space, e.g.
        // "Home(host)".
        holder.label.setText(String.format("%s(%s)", domain.getDisplayName(), domain.getDomain()));
        // Only verified domains can be switched; unverified ones still show their state, disabled.
        holder.switchButton.setEnabled(domain.isVerification());
        // Setting the state without firing the listener keeps binding or rebinding a row from
        // reporting a toggle the user never made.
        holder.switchButton.setCheckedNoEvent(domain.isActive());
    }

    @Override
    public DomainListAdapter.DomainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_domain, parent, false);
        return new DomainViewHolder(view);
    }

    @Override
    public void newDatas(int type, Collection<ServerDomain> domains) {
        this.domains.clear();
        this.domains.addAll(domains);
    }

    public void setListener(DomainActionListener listener) {
        this.listener = listener;
    }

}
