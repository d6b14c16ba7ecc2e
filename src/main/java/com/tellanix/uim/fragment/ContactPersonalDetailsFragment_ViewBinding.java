/*
 * Wires a ContactPersonalDetailsFragment to its inflated layout. The constructor looks up each
 * required view in the source tree and stores it on the target's fields. It also attaches
 * debounced click listeners to four image buttons, and all four call the target's single
 * onViewClicked. The views carrying listeners are also kept here so that unbind can detach those
 * listeners later. unbind may run only once after construction, because a second call finds the
 * target already cleared and throws.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactPersonalDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null is the marker that the bindings were already
   * released.
   */
  private ContactPersonalDetailsFragment target;

  /**
   * This and the next three view fields exist only so unbind can remove the click listeners it set
   * on them.
   */
  private View view7f0900b9;

  private View view7f0900a0;

  private View view7f090091;

  private View view7f090115;

  public ContactPersonalDetailsFragment_ViewBinding(final ContactPersonalDetailsFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails at bind time with an exception naming the field when the id is
    // absent from the layout or holds a different view type.
    target.personPhoto = Utils.findRequiredViewAsType(source, R.id.person_photo, "field 'personPhoto'", ImageView.class);
    // The view is looked up once and used twice: cast for the target field, and kept raw here for
    // the listener.
    view = Utils.findRequiredView(source, R.id.btn_videocall, "field 'btnVideocall' and method 'onViewClicked'");
    target.btnVideocall = Utils.castView(view, R.id.btn_videocall, "field 'btnVideocall'", ImageView.class);
    view7f0900b9 = view;
    // The debouncing listener drops rapid repeat clicks. Every button forwards to the same
    // onViewClicked, so the target has to tell them apart by the view passed as p0.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_phonecall, "field 'btnPhoneCall' and method 'onViewClicked'");
    target.btnPhoneCall = Utils.castView(view, R.id.btn_phonecall, "field 'btnPhoneCall'", ImageView.class);
    view7f0900a0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_messenger, "field 'btnMessenger' and method 'onViewClicked'");
    target.btnMessenger = Utils.castView(view, R.id.btn_messenger, "field 'btnMessenger'", ImageView.class);
    view7f090091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mStickyList = Utils.findRequiredViewAsType(source, R.id.list_contact, "field 'mStickyList'", StickyListHeadersListView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.favorite, "field 'favorite' and method 'onViewClicked'");
    target.favorite = Utils.castView(view, R.id.favorite, "field 'favorite'", ImageView.class);
    view7f090115 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ContactPersonalDetailsFragment target = this.target;
    // Guards against a double unbind, which would otherwise dereference already-cleared view
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.personPhoto = null;
    target.btnVideocall = null;
    target.btnPhoneCall = null;
    target.btnMessenger = null;
    target.mStickyList = null;
    target.refreshLayout = null;
    target.empty = null;
    target.networkStatus = null;
    target.toolbarTitle = null;
    target.favorite = null;

    // Detaching the listeners matters because each anonymous listener captures target, so a view
    // that outlives the binding would otherwise keep the fragment reachable.
    view7f0900b9.setOnClickListener(null);
    view7f0900b9 = null;
    view7f0900a0.setOnClickListener(null);
    view7f0900a0 = null;
    view7f090091.setOnClickListener(null);
    view7f090091 = null;
    view7f090115.setOnClickListener(null);
    view7f090115 = null;
  }
}
