/*
 * Connects a MoreMenu's button fields to views found by id in a source view, and routes taps on
 * seven buttons to MoreMenu.click. Each clickable view is also kept in its own field so unbind can
 * detach its listener; the menu container is only assigned. A missing id makes the lookup throw
 * with the field named in the message. One instance serves one bind, and unbind clears the
 * target's fields and the listeners and cannot be repeated.
 */
package com.tellanix.uim.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class MoreMenu_ViewBinding implements Unbinder {

    private MoreMenu target;

    private View inviteView;
    private View memberView;
    private View leaveView;
    private View settingView;
    private View deleteView;
    private View muteView;
    private View blockView;

    public MoreMenu_ViewBinding(final MoreMenu target, View source) {
        this.target = target;

        View view;
        // findRequiredView fetches the view once and castView checks its type. The same reference
        // is stored in the target field and kept here for unbinding.
        view = Utils.findRequiredView(source, R.id.btn_nav_invite, "field 'btnNavInvite' and method 'click'");
        target.btnNavInvite = Utils.castView(view, R.id.btn_nav_invite, "field 'btnNavInvite'", TextView.class);
        inviteView = view;
        // ButterKnife's debouncing listener ignores taps that arrive before it re-enables itself
        // on the main thread, so a rapid double tap calls click once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Passes the tapped view so that click can switch on its id.
                target.click(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_nav_member, "field 'btnNavMember' and method 'click'");
        target.btnNavMember = Utils.castView(view, R.id.btn_nav_member, "field 'btnNavMember'", TextView.class);
        memberView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_nav_leave, "field 'btnNavLeave' and method 'click'");
        target.btnNavLeave = Utils.castView(view, R.id.btn_nav_leave, "field 'btnNavLeave'", TextView.class);
        leaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_nav_setting, "field 'btnNavSetting' and method 'click'");
        target.btnNavSetting = Utils.castView(view, R.id.btn_nav_setting, "field 'btnNavSetting'", TextView.class);
        settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });

        // The container gets no click handler, so no view reference is kept for it.
        target.chatMenuMore = Utils.findRequiredViewAsType(source, R.id.chat_menu_more, "field 'chatMenuMore'", ConstraintLayout.class);

        view = Utils.findRequiredView(source, R.id.btn_nav_delete, "field 'btnNavDelete' and method 'click'");
        target.btnNavDelete = Utils.castView(view, R.id.btn_nav_delete, "field 'btnNavDelete'", TextView.class);
        deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_nav_mute, "field 'btnNavMute' and method 'click'");
        target.btnNavMute = Utils.castView(view, R.id.btn_nav_mute, "field 'btnNavMute'", TextView.class);
        muteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });

        // The block button follows the same find, cast, keep and listen pattern as the buttons
        // above.
        view = Utils.findRequiredView(source, R.id.btn_nav_block, "field 'btnNavBlock' and method 'click'");
        target.btnNavBlock = Utils.castView(view, R.id.btn_nav_block, "field 'btnNavBlock'", TextView.class);
        blockView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
    }

    @Override
    public void unbind() {

        MoreMenu target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind fail fast with the exception above.
        this.target = null;

        // After this, the menu's button fields are null until MoreMenu binds again on its next
        // attach.
        target.btnNavInvite = null;
        target.btnNavMember = null;
        target.btnNavLeave = null;
        target.btnNavSetting = null;
        target.chatMenuMore = null;
        target.btnNavDelete = null;
        target.btnNavMute = null;
        target.btnNavBlock = null;

        // Listeners are removed through the saved view references, since the target's fields were
        // just nulled.
        inviteView.setOnClickListener(null);
        inviteView = null;
        memberView.setOnClickListener(null);
        memberView = null;
        leaveView.setOnClickListener(null);
        leaveView = null;
        settingView.setOnClickListener(null);
        settingView = null;
        deleteView.setOnClickListener(null);
        deleteView = null;
        muteView.setOnClickListener(null);
        muteView = null;
        blockView.setOnClickListener(null);
        blockView = null;
    }
}
