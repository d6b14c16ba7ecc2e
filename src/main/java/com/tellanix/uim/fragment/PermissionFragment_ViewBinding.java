/*
 * Binds PermissionFragment's push-sound switch, its two settings links and its network status
 * label. The switch's check changes go to changedNotificationSound, and taps on both links go to
 * onViewClicked, which tells them apart by id. unbind() nulls the four fields, removes the three
 * listeners and may run once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PermissionFragment_ViewBinding implements Unbinder {
  private PermissionFragment target;

  /**
   * Raw views are kept so unbind() can detach the listeners after the typed fields are cleared.
   */
  private View swPushSoundView;

  private View appPermissionsView;

  private View notifySettingsView;

  public PermissionFragment_ViewBinding(final PermissionFragment target, View source) {
    this.target = target;

    View view;
    // The switch uses an OnCheckedChangeListener, which is not debounced and also fires when the
    // code calls setChecked with a new value.
    view = Utils.findRequiredView(source, R.id.view_switch_push_sound, "field 'swPushSound' and method 'changedNotificationSound'");
    target.swPushSound = Utils.castView(view, R.id.view_switch_push_sound, "field 'swPushSound'", SwitchCompat.class);
    swPushSoundView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.changedNotificationSound(buttonView, isChecked);
      }
    });
    // Both links share onViewClicked with a debounced click listener.
    view = Utils.findRequiredView(source, R.id.app_permissions, "field 'appPermissions' and method 'onViewClicked'");
    target.appPermissions = Utils.castView(view, R.id.app_permissions, "field 'appPermissions'", TextView.class);
    appPermissionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.notify_settings, "field 'notifySettings' and method 'onViewClicked'");
    target.notifySettings = Utils.castView(view, R.id.notify_settings, "field 'notifySettings'", TextView.class);
    notifySettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The status label is only referenced, so no raw view is kept for it.
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    PermissionFragment target = this.target;
    // A second unbind() throws here, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swPushSound = null;
    target.appPermissions = null;
    target.notifySettings = null;
    target.networkStatus = null;

    ((CompoundButton) swPushSoundView).setOnCheckedChangeListener(null);
    swPushSoundView = null;
    appPermissionsView.setOnClickListener(null);
    appPermissionsView = null;
    notifySettingsView.setOnClickListener(null);
    notifySettingsView = null;
  }
}
