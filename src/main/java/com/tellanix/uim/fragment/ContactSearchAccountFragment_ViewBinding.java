/*
 * Binds ContactSearchAccountFragment's view fields from its inflated layout and sends debounced
 * clicks on the search button to onViewClicked. Every lookup is required, so a layout missing one
 * of these ids, or holding another view type under it, fails at bind time. unbind nulls every
 * bound field, removes the search listener and may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactSearchAccountFragment_ViewBinding implements Unbinder {
  private ContactSearchAccountFragment target;

  /**
   * Kept only so unbind can detach the search button's listener.
   */
  private View view7f0900a8;

  public ContactSearchAccountFragment_ViewBinding(
      final ContactSearchAccountFragment target, View source) {
    this.target = target;

    View view;
    target.mStickyList =
        Utils.findRequiredViewAsType(source, R.id.list_contact, "field 'mStickyList'", StickyListHeadersListView.class);
    target.refreshLayout =
        Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    // The search button is the only view here given a listener; the other fields are plain
    // lookups.
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'onViewClicked'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    view7f0900a8 = view;
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onViewClicked(p0);
          }
        });
    target.userSearchLayout =
        Utils.findRequiredViewAsType(source, R.id.user_search_layout, "field 'userSearchLayout'", ConstraintLayout.class);
    target.enterFriendsId =
        Utils.findRequiredViewAsType(source, R.id.enter_friends_id, "field 'enterFriendsId'", EditText.class);
    target.networkStatus =
        Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactSearchAccountFragment target = this.target;
    // A second unbind throws here instead of failing on the already-nulled button.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStickyList = null;
    target.refreshLayout = null;
    target.empty = null;
    target.btnSearch = null;
    target.userSearchLayout = null;
    target.enterFriendsId = null;
    target.networkStatus = null;

    // Removing the listener drops its captured reference to the fragment.
    view7f0900a8.setOnClickListener(null);
    view7f0900a8 = null;
  }
}
