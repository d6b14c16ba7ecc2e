/*
 * ButterKnife view binding for BaseLoginActivity. The constructor looks up view_bottom_bar in the
 * window's decor view and assigns it to mBottomBar, failing if that view is missing or has another
 * type. unbind clears both the field and the stored target, so a second call throws
 * IllegalStateException.
 */
package com.tellanix.uim.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BaseLoginActivity_ViewBinding implements Unbinder {
    private BaseLoginActivity target;

    @UiThread
    public BaseLoginActivity_ViewBinding(BaseLoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BaseLoginActivity_ViewBinding(BaseLoginActivity target, View source) {
        this.target = target;

        target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.view_bottom_bar, "field 'mBottomBar'", BottomNavigationView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseLoginActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBottomBar = null;
    }
}
