/*
 * Connects BaseChatFragment's view fields to views found by id in source, and sends clicks on the
 * mask and the three menu buttons to onViewClicked. A required lookup throws if a view is missing
 * or has the wrong type, naming the field or method in its message. unbind sets every field back
 * to null and detaches the four click listeners, and can run only once for each binding.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.daasuu.bl.BubbleLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

public class BaseChatFragment_ViewBinding implements Unbinder {
    /**
     * Set back to null by unbind; unbind also uses it to detect a second call.
     */
    private BaseChatFragment target;

    /**
     * The clicked views are kept only so unbind can detach their listeners.
     */
    private View view7f090199;
    private View view7f0900cc;
    private View view7f0900cb;
    private View view7f0900cd;

    public BaseChatFragment_ViewBinding(final BaseChatFragment target, View source) {
        this.target = target;

        View view;
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.chatRecyclerView = Utils.findRequiredViewAsType(source, R.id.chat_recycler_view, "field 'chatRecyclerView'", RecyclerView.class);
        target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
        target.viewSyncState = Utils.findRequiredViewAsType(source, R.id.view_sync_state, "field 'viewSyncState'", TextView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipyRefreshLayout.class);
        target.bubbleLayout = Utils.findRequiredViewAsType(source, R.id.bubblelayout_more, "field 'bubbleLayout'", BubbleLayout.class);
        target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.view_empty, "field 'tvEmpty'", TextView.class);
        // The mask view is bound as the ivMask field and also wired for clicks, so one lookup
        // serves both.
        view = Utils.findRequiredView(source, R.id.mask, "field 'ivMask' and method 'onViewClicked'");
        target.ivMask = Utils.castView(view, R.id.mask, "field 'ivMask'", ImageView.class);
        view7f090199 = view;
        // Butterknife's debouncing listener drops a second click that arrives before the first has
        // been handled, which guards against double taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.chatlist_addgroup, "method 'onViewClicked'");
        view7f0900cc = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.chatlist_addfriends, "method 'onViewClicked'");
        view7f0900cb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.chatlist_scan, "method 'onViewClicked'");
        view7f0900cd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        BaseChatFragment target = this.target;
        // A second call to unbind throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After these lines the fragment's view fields are null, which is why BaseChatFragment
        // checks them before use.
        target.toolbarTitle = null;
        target.toolbar = null;
        target.chatRecyclerView = null;
        target.networkStatus = null;
        target.viewSyncState = null;
        target.refreshLayout = null;
        target.bubbleLayout = null;
        target.tvEmpty = null;
        target.ivMask = null;
        // Removing the listeners drops their references to the fragment held through target.
        view7f090199.setOnClickListener(null);
        view7f090199 = null;
        view7f0900cc.setOnClickListener(null);
        view7f0900cc = null;
        view7f0900cb.setOnClickListener(null);
        view7f0900cb = null;
        view7f0900cd.setOnClickListener(null);
        view7f0900cd = null;
    }
}
