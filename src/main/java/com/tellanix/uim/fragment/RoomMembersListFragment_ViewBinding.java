/*
 * Connects RoomMembersListFragment to its layout. The constructor finds the list, invite button
 * and network status views in the source view, stores them in the fragment's fields and attaches a
 * debouncing click listener to the button that calls onViewClicked. unbind reverses this by
 * nulling the fields and removing the listener. It may run only once: a second call finds target
 * null and throws IllegalStateException.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class RoomMembersListFragment_ViewBinding implements Unbinder {
    private RoomMembersListFragment target;

    /**
     * Holds the invite button view so unbind can detach its click listener after the fragment's
     * field is cleared.
     */
    private View view7f09008d;

    public RoomMembersListFragment_ViewBinding(final RoomMembersListFragment target, View source) {
        this.target = target;

        View view;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.view_list, "field 'recyclerView'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.btn_invite, "field 'btnInvite' and method 'onViewClicked'");
        target.btnInvite = Utils.castView(view, R.id.btn_invite, "field 'btnInvite'", Button.class);
        view7f09008d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    }

    @Override
    public void unbind() {
        RoomMembersListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.btnInvite = null;
        target.networkStatus = null;

        view7f09008d.setOnClickListener(null);
        view7f09008d = null;
    }
}
