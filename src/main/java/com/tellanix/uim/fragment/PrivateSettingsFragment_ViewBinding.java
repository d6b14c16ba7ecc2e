/*
 * Connects a PrivateSettingsFragment to the views in its inflated layout. The constructor looks up
 * each required view by id, stores the typed views in the fragment's fields, and attaches
 * listeners that pass switch toggles and clicks on to the fragment's handler methods. The private
 * view fields keep every view that carries a listener, so unbind can detach those listeners later.
 * Construct it on the UI thread after the layout exists. Call unbind only once, because a second
 * call throws.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.kyleduo.switchbutton.SwitchButton;

public class PrivateSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; its null state is how a repeated unbind is
   * detected.
   */
  private PrivateSettingsFragment target;

  /**
   * The views that carry listeners are kept here as well as in the fragment, because unbind nulls
   * the fragment's fields but still needs these views to remove their listeners.
   */
  private View switchSaveModeView;

  private View switchScreenLockerView;

  private View switchBtnSaveModeView;

  private View switchBtnScreenLockerView;

  private View appPermissionsView;

  private View notifySettingsView;

  @UiThread
  public PrivateSettingsFragment_ViewBinding(final PrivateSettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the quoted description when the id is absent from source, so a
    // layout missing any of these views fails here instead of leaving a null field.
    view = Utils.findRequiredView(source, R.id.switch_save_mode, "field 'swSaveMode' and method 'changedAutoAccept'");
    target.swSaveMode = Utils.castView(view, R.id.switch_save_mode, "field 'swSaveMode'", SwitchCompat.class);
    switchSaveModeView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Both switch_save_mode and switch_btn_save_mode call changedAutoAccept, and each passes
        // the button that changed, so the handler receives which of the two controls fired.
        target.changedAutoAccept(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_screen_locker, "field 'swScreenLocker' and method 'changedScreenLocker'");
    target.swScreenLocker = Utils.castView(view, R.id.switch_screen_locker, "field 'swScreenLocker'", SwitchCompat.class);
    switchScreenLockerView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Likewise, switch_screen_locker and switch_btn_screen_locker both call
        // changedScreenLocker.
        target.changedScreenLocker(button, isChecked);
      }
    });
    // These text views get no listener, so they need no private view field; unbind only nulls them
    // in the fragment.
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    target.saveMode = Utils.findRequiredViewAsType(source, R.id.save_mode, "field 'saveMode'", TextView.class);
    target.txWaring = Utils.findRequiredViewAsType(source, R.id.view_warning, "field 'txWaring'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_btn_save_mode, "field 'sBtnSaveMode' and method 'changedAutoAccept'");
    target.sBtnSaveMode = Utils.castView(view, R.id.switch_btn_save_mode, "field 'sBtnSaveMode'", SwitchButton.class);
    switchBtnSaveModeView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.changedAutoAccept(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_btn_screen_locker, "field 'sBtnScreenLocker' and method 'changedScreenLocker'");
    target.sBtnScreenLocker = Utils.castView(view, R.id.switch_btn_screen_locker, "field 'sBtnScreenLocker'", SwitchButton.class);
    switchBtnScreenLockerView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.changedScreenLocker(button, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.app_permissions, "method 'onViewClicked'");
    appPermissionsView = view;
    // The debouncing listener suppresses further clicks that arrive in quick succession.
    // app_permissions and notify_settings share onViewClicked, and the clicked view tells them
    // apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.notify_settings, "method 'onViewClicked'");
    notifySettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PrivateSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else makes any later unbind hit the guard above.
    this.target = null;

    // The fragment's fields are nulled so it keeps no references to views from a layout that is
    // being torn down.
    target.swSaveMode = null;
    target.swScreenLocker = null;
    target.networkStatus = null;
    target.saveMode = null;
    target.txWaring = null;
    target.sBtnSaveMode = null;
    target.sBtnScreenLocker = null;

    ((CompoundButton) switchSaveModeView).setOnCheckedChangeListener(null);
    switchSaveModeView = null;
    ((CompoundButton) switchScreenLockerView).setOnCheckedChangeListener(null);
    switchScreenLockerView = null;
    ((CompoundButton) switchBtnSaveModeView).setOnCheckedChangeListener(null);
    switchBtnSaveModeView = null;
    ((CompoundButton) switchBtnScreenLockerView).setOnCheckedChangeListener(null);
    switchBtnScreenLockerView = null;
    // As with the switches above, each listener is removed before its reference is dropped. The
    // anonymous listeners capture target and would otherwise keep calling into it.
    appPermissionsView.setOnClickListener(null);
    appPermissionsView = null;
    notifySettingsView.setOnClickListener(null);
    notifySettingsView = null;
  }
}
