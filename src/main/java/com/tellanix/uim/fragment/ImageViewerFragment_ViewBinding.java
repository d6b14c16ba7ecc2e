/*
 * Uses Butter Knife to connect the viewer fragment's toolbar title, toolbar and image pager fields
 * to views in the inflated layout, and clears those fields again on unbind.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tmall.ultraviewpager.UltraViewPager;

public class ImageViewerFragment_ViewBinding implements Unbinder {
  private ImageViewerFragment target;

  public ImageViewerFragment_ViewBinding(ImageViewerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has the wrong type, so all
    // three ids must be present in the source layout.
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imageViewPager = Utils.findRequiredViewAsType(source, R.id.view_viewpager, "field 'imageViewPager'", UltraViewPager.class);
  }

  @Override
  public void unbind() {
    ImageViewerFragment target = this.target;
    // A second unbind call fails here because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarTitle = null;
    target.toolbar = null;
    target.imageViewPager = null;
  }
}
