/*
 * Binds the group details layout to GroupDetailsFragment: each required view is looked up by id,
 * cast, and stored in the fragment's field. The video call, voice call and chat buttons get click
 * listeners that forward to onViewClicked. The button views are also kept here so that unbind can
 * detach their listeners after nulling every fragment field. A missing or wrongly typed view makes
 * the constructor throw, and so does a second unbind.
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

public class GroupDetailsFragment_ViewBinding implements Unbinder {
  private GroupDetailsFragment target;

  /**
   * Kept only so that unbind can remove the click listener from the same view it was set on.
   */
  private View btnVideocallView;

  private View btnPhoneCallView;

  private View btnMessengerView;

  public GroupDetailsFragment_ViewBinding(final GroupDetailsFragment target, View source) {
    this.target = target;

    View view;
    target.groupPhoto = Utils.findRequiredViewAsType(source, R.id.person_photo, "field 'groupPhoto'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_videocall, "field 'btnVideocall' and method 'onViewClicked'");
    target.btnVideocall = Utils.castView(view, R.id.btn_videocall, "field 'btnVideocall'", ImageView.class);
    btnVideocallView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // current one, so a fast double tap reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_phonecall, "field 'btnPhoneCall' and method 'onViewClicked'");
    target.btnPhoneCall = Utils.castView(view, R.id.btn_phonecall, "field 'btnPhoneCall'", ImageView.class);
    btnPhoneCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_messenger, "field 'btnMessenger' and method 'onViewClicked'");
    target.btnMessenger = Utils.castView(view, R.id.btn_messenger, "field 'btnMessenger'", ImageView.class);
    btnMessengerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // The remaining views get no listeners and are only stored in the fragment.
    target.mStickyList = Utils.findRequiredViewAsType(source, R.id.list_contact, "field 'mStickyList'", StickyListHeadersListView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.txtHeader = Utils.findRequiredViewAsType(source, R.id.txt_header, "field 'txtHeader'", TextView.class);
    target.txtDisplayName = Utils.findRequiredViewAsType(source, R.id.txt_display_name, "field 'txtDisplayName'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupDetailsFragment target = this.target;
    // Fails loudly on a second unbind rather than touching the fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.groupPhoto = null;
    target.btnVideocall = null;
    target.btnPhoneCall = null;
    target.btnMessenger = null;
    target.mStickyList = null;
    target.refreshLayout = null;
    target.empty = null;
    target.networkStatus = null;
    target.toolbarTitle = null;
    target.txtHeader = null;
    target.txtDisplayName = null;

    // The listeners are detached so the buttons no longer reach the fragment through the anonymous
    // classes that call onViewClicked.
    btnVideocallView.setOnClickListener(null);
    btnVideocallView = null;
    btnPhoneCallView.setOnClickListener(null);
    btnPhoneCallView = null;
    btnMessengerView.setOnClickListener(null);
    btnMessengerView = null;
  }
}
