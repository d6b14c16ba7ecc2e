/*
 * Connects a RoomSettingsFragment to the views in its inflated layout. The constructor looks each
 * id up in source and stores the view in the fragment's fields. It also wires the name and avatar
 * rows to click handlers, and the three switches to checked-change handlers on the fragment. The
 * five interactive views are kept in this object's own fields so that unbind can still detach
 * their listeners after it has cleared the fragment's fields. The constructor must run before the
 * fragment uses those fields, and unbind may run only once per binding.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.kyleduo.switchbutton.SwitchButton;

public class RoomSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind is detected.
   */
  private RoomSettingsFragment target;

  /**
   * Kept apart from target.name so unbind can still reach the view to remove its listener after
   * the fragment field has been nulled.
   */
  private View viewName;

  private View viewAvatar;

  private View viewSwitchAllowAddFriend;

  private View viewSwitchAllowInvite;

  private View viewSwitchForbidsTalking;

  public RoomSettingsFragment_ViewBinding(final RoomSettingsFragment target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing from source or the view is not of the given
    // class; the quoted text names the field in that error.
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.view_avatar, "field 'imageAvatar'", ImageView.class);
    target.txName = Utils.findRequiredViewAsType(source, R.id.view_name, "field 'txName'", TextView.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler, and castView then checks that the
    // found view is a TextView.
    view = Utils.findRequiredView(source, R.id.name, "field 'name' and method 'clickName'");
    target.name = Utils.castView(view, R.id.name, "field 'name'", TextView.class);
    viewName = view;
    // DebouncingOnClickListener drops further clicks until its re-enable task has run on the main
    // thread, so a rapid double tap reaches clickName once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickName(v);
      }
    });
    target.allowAddFriend = Utils.findRequiredViewAsType(source, R.id.allow_add_friend, "field 'allowAddFriend'", TextView.class);
    target.allowInvite = Utils.findRequiredViewAsType(source, R.id.allow_invite, "field 'allowInvite'", TextView.class);
    target.forbidsTalking = Utils.findRequiredViewAsType(source, R.id.forbids_talking, "field 'forbidsTalking'", TextView.class);
    view = Utils.findRequiredView(source, R.id.avatar, "field 'avatar' and method 'clickAvatar'");
    target.avatar = Utils.castView(view, R.id.avatar, "field 'avatar'", TextView.class);
    viewAvatar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAvatar(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_allow_add_friend, "field 'switchAllowAddFriend' and method 'changedAllowAddFriend'");
    target.switchAllowAddFriend = Utils.castView(view, R.id.switch_allow_add_friend, "field 'switchAllowAddFriend'", SwitchButton.class);
    // The view is cast to CompoundButton to take a checked-change listener, which relies on
    // SwitchButton extending CompoundButton; each toggle forwards the button and its new state to
    // the fragment.
    viewSwitchAllowAddFriend = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.changedAllowAddFriend(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_allow_invite, "field 'switchAllowInvite' and method 'changedAllowInvite'");
    target.switchAllowInvite = Utils.castView(view, R.id.switch_allow_invite, "field 'switchAllowInvite'", SwitchButton.class);
    viewSwitchAllowInvite = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.changedAllowInvite(buttonView, isChecked);
      }
    });
    // The handler chanedForbidsTaling is called by that exact name below, so the fragment method
    // must keep this spelling.
    view = Utils.findRequiredView(source, R.id.switch_forbids_talking, "field 'switchForbidsTalking' and method 'chanedForbidsTaling'");
    target.switchForbidsTalking = Utils.castView(view, R.id.switch_forbids_talking, "field 'switchForbidsTalking'", SwitchButton.class);
    viewSwitchForbidsTalking = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.chanedForbidsTaling(buttonView, isChecked);
      }
    });
  }

  @Override
  public void unbind() {
    RoomSettingsFragment target = this.target;
    // Calling unbind a second time throws here instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The local target keeps the fragment reachable after this.target is nulled, so its fields can
    // still be cleared.
    target.imageAvatar = null;
    target.txName = null;
    target.networkStatus = null;
    target.name = null;
    target.allowAddFriend = null;
    target.allowInvite = null;
    target.forbidsTalking = null;
    target.avatar = null;
    target.switchAllowAddFriend = null;
    target.switchAllowInvite = null;
    target.switchForbidsTalking = null;

    // Removing each listener drops the view's reference to the anonymous handler, which holds the
    // fragment.
    viewName.setOnClickListener(null);
    viewName = null;
    viewAvatar.setOnClickListener(null);
    viewAvatar = null;
    ((CompoundButton) viewSwitchAllowAddFriend).setOnCheckedChangeListener(null);
    viewSwitchAllowAddFriend = null;
    ((CompoundButton) viewSwitchAllowInvite).setOnCheckedChangeListener(null);
    viewSwitchAllowInvite = null;
    ((CompoundButton) viewSwitchForbidsTalking).setOnCheckedChangeListener(null);
    viewSwitchForbidsTalking = null;
  }
}
