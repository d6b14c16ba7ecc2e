/*
 * Wires the MoreMultipleDomainFragment layout to that fragment. The constructor finds each
 * required view in source, stores the bound ones in the fragment's fields, and installs listeners
 * that forward clicks, long presses and switch changes to the fragment's handler methods. Each
 * wired view is also kept in a private field so that unbind can detach its listeners later. unbind
 * may run only once: it clears the fragment's fields and this object's references, and a second
 * call throws IllegalStateException.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.kyleduo.switchbutton.SwitchButton;

public class MoreMultipleDomainFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which uses a null value here to detect a repeated
     * call.
     */
    private MoreMultipleDomainFragment target;

    /**
     * These references are kept so unbind can remove the listeners installed on each view.
     */
    private View viewAccountSettings;
    private View viewProfileSettings;
    private View viewPushSound;
    private View viewExport;
    private View viewVersion;
    private View viewPrivateSettings;
    private View viewServiceSettings;

    public MoreMultipleDomainFragment_ViewBinding(final MoreMultipleDomainFragment target, View source) {
        this.target = target;

        View view;
        // ButterKnife's findRequiredView throws when the id is missing from source, and the
        // description string names the field and method in that error.
        view = Utils.findRequiredView(source, R.id.view_account_settings, "field 'accountSetting' and method 'accountSetting'");
        target.accountSetting = Utils.castView(view, R.id.view_account_settings, "field 'accountSetting'", TextView.class);
        viewAccountSettings = view;
        // The debouncing listener drops a click that arrives before the previous click's
        // main-thread post has run, across all views that use it. This backs up the fragment's own
        // disable-and-re-enable guard.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.accountSetting(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_profile_settings, "field 'profileSetting' and method 'profileSetting'");
        target.profileSetting = Utils.castView(view, R.id.view_profile_settings, "field 'profileSetting'", TextView.class);
        viewProfileSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.profileSetting(v);
            }
        });
        // The switch listener is not debounced, so every checked change the switch reports reaches
        // changedNotificationSound, which filters them with the activated flag.
        view = Utils.findRequiredView(source, R.id.view_switch_push_sound, "field 'swPushSound' and method 'changedNotificationSound'");
        target.swPushSound = Utils.castView(view, R.id.view_switch_push_sound, "field 'swPushSound'", SwitchButton.class);
        viewPushSound = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.changedNotificationSound(buttonView, isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.export, "field 'export' and method 'clickExport'");
        target.export = Utils.castView(view, R.id.export, "field 'export'", TextView.class);
        viewExport = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickExport(v);
            }
        });
        // The version label gets both a debounced click listener and a plain long-click listener,
        // and the long-press result is passed straight back to the framework.
        view = Utils.findRequiredView(source, R.id.version, "field 'version', method 'clickVersion', and method 'longClickVersion'");
        target.version = Utils.castView(view, R.id.version, "field 'version'", TextView.class);
        viewVersion = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickVersion(v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.longClickVersion(v);
            }
        });
        // These two rows are bound only for clicks; the fragment has no field for them.
        view = Utils.findRequiredView(source, R.id.private_settings, "method 'privateSettings'");
        viewPrivateSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.privateSettings(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_service_settings, "method 'serviceSettings'");
        viewServiceSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.serviceSettings(v);
            }
        });
    }

    @Override
    public void unbind() {
        MoreMultipleDomainFragment target = this.target;
        // Guards against a second unbind, when the view references below are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // With these fields nulled, handler messages that arrive late find null views; TaskHandler
        // checks for this on the account and profile rows.
        target.accountSetting = null;
        target.profileSetting = null;
        target.swPushSound = null;
        target.export = null;
        target.version = null;

        // Listeners are removed before the references are dropped, so the views stop calling into
        // the fragment.
        viewAccountSettings.setOnClickListener(null);
        viewAccountSettings = null;
        viewProfileSettings.setOnClickListener(null);
        viewProfileSettings = null;
        ((CompoundButton) viewPushSound).setOnCheckedChangeListener(null);
        viewPushSound = null;
        viewExport.setOnClickListener(null);
        viewExport = null;
        viewVersion.setOnClickListener(null);
        viewVersion.setOnLongClickListener(null);
        viewVersion = null;
        viewPrivateSettings.setOnClickListener(null);
        viewPrivateSettings = null;
        viewServiceSettings.setOnClickListener(null);
        viewServiceSettings = null;
    }
}
