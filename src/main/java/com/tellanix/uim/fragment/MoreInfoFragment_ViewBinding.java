/*
 * Connects MoreInfoFragment to its inflated layout. The constructor looks up each view by id,
 * stores it in the fragment's fields, and wires switch and click events to the fragment's handler
 * methods. Views that carry listeners are also kept in this object's own fields, so unbind can
 * detach their listeners after clearing the fragment's references. unbind may run once; a second
 * call throws.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class MoreInfoFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private MoreInfoFragment target;

  /**
   * Views with listeners are kept here because unbind nulls the fragment's fields before it
   * detaches the listeners.
   */
  private View autoAcceptSwitchView;

  private View statusBarSwitchView;

  private View pushSoundSwitchView;

  private View exportView;

  private View versionView;

  private View profileView;

  private View privateSettingsView;

  private View blackListView;

  @UiThread
  public MoreInfoFragment_ViewBinding(final MoreInfoFragment target, View source) {
    this.target = target;

    View view;
    // The lookup fails with an exception when the id is missing from the layout; the string names
    // the field and method for that message.
    view = Utils.findRequiredView(source, R.id.switch_auto_accept, "field 'swAutoAccept' and method 'changedAutoAccept'");
    target.swAutoAccept = Utils.castView(view, R.id.switch_auto_accept, "field 'swAutoAccept'", SwitchCompat.class);
    autoAcceptSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.changedAutoAccept(p0, p1);
      }
    });
    target.autoAccept = Utils.findRequiredViewAsType(source, R.id.auto_accept, "field 'autoAccept'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_status_bar, "field 'swStatusBar' and method 'changedStatusBar'");
    target.swStatusBar = Utils.castView(view, R.id.switch_status_bar, "field 'swStatusBar'", SwitchCompat.class);
    statusBarSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.changedStatusBar(p0, p1);
      }
    });
    // Checked-change listeners fire on programmatic setChecked as well as on user taps, which is
    // why changedNotificationSound keeps its own guard.
    view = Utils.findRequiredView(source, R.id.view_switch_push_sound, "field 'swPushSound' and method 'changedNotificationSound'");
    target.swPushSound = Utils.castView(view, R.id.view_switch_push_sound, "field 'swPushSound'", SwitchCompat.class);
    pushSoundSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.changedNotificationSound(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.export, "field 'export' and method 'clickExport'");
    target.export = Utils.castView(view, R.id.export, "field 'export'", TextView.class);
    exportView = view;
    // The debouncing listener ignores clicks that arrive in quick succession after one it has just
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickExport(p0);
      }
    });
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.version, "field 'version', method 'clickVersion', and method 'longClickVersion'");
    target.version = Utils.castView(view, R.id.version, "field 'version'", TextView.class);
    versionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVersion(p0);
      }
    });
    // The long-click listener is plain and not debounced. Its result is returned as-is, so
    // longClickVersion decides whether the press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.longClickVersion(p0);
      }
    });
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.view_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.view_name, "field 'tvName'", TextView.class);
    target.tvPrefixID = Utils.findRequiredViewAsType(source, R.id.view_prefix_id, "field 'tvPrefixID'", TextView.class);
    target.tvID = Utils.findRequiredViewAsType(source, R.id.view_alias, "field 'tvID'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.status_bar, "field 'tvStatus'", TextView.class);
    target.tvFontSize = Utils.findRequiredViewAsType(source, R.id.font_size, "field 'tvFontSize'", TextView.class);
    target.sbFontSize = Utils.findRequiredViewAsType(source, R.id.slider_font_size, "field 'sbFontSize'", AppCompatSeekBar.class);
    view = Utils.findRequiredView(source, R.id.profile, "field 'tvProfile' and method 'clickProfile'");
    target.tvProfile = Utils.castView(view, R.id.profile, "field 'tvProfile'", TextView.class);
    profileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickProfile(p0);
      }
    });
    target.ivQRCode = Utils.findRequiredViewAsType(source, R.id.icon_qr, "field 'ivQRCode'", ImageView.class);
    // The private settings and blacklist rows get only a handler; the fragment keeps no field for
    // them.
    view = Utils.findRequiredView(source, R.id.private_settings, "method 'privateSettings'");
    privateSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.privateSettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.black_list, "method 'clickBlackList'");
    blackListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBlackList(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MoreInfoFragment target = this.target;
    // A repeated call throws because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's fields are cleared first, so its null checks, as in refreshPersonalData, see
    // the layout as unbound.
    target.swAutoAccept = null;
    target.autoAccept = null;
    target.swStatusBar = null;
    target.swPushSound = null;
    target.export = null;
    target.networkStatus = null;
    target.version = null;
    target.ivAvatar = null;
    target.tvName = null;
    target.tvPrefixID = null;
    target.tvID = null;
    target.tvStatus = null;
    target.tvFontSize = null;
    target.sbFontSize = null;
    target.tvProfile = null;
    target.ivQRCode = null;

    ((CompoundButton) autoAcceptSwitchView).setOnCheckedChangeListener(null);
    autoAcceptSwitchView = null;
    ((CompoundButton) statusBarSwitchView).setOnCheckedChangeListener(null);
    statusBarSwitchView = null;
    ((CompoundButton) pushSoundSwitchView).setOnCheckedChangeListener(null);
    pushSoundSwitchView = null;
    // Each listener is removed before its view reference is dropped, so views that outlive the
    // binding no longer call into the fragment. The version view needs both its click and
    // long-click listeners cleared.
    exportView.setOnClickListener(null);
    exportView = null;
    versionView.setOnClickListener(null);
    versionView.setOnLongClickListener(null);
    versionView = null;
    profileView.setOnClickListener(null);
    profileView = null;
    privateSettingsView.setOnClickListener(null);
    privateSettingsView = null;
    blackListView.setOnClickListener(null);
    blackListView = null;
  }
}
