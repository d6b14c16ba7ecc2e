/*
 * Looks up the list, the network-status label and the empty-prompt view in a SelectFragment's
 * layout by id and stores them in its fields, failing if any is absent or of the wrong class.
 * unbind nulls those fields and throws if the binding was already cleared.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class SelectFragment_ViewBinding implements Unbinder {
  private SelectFragment target;

  public SelectFragment_ViewBinding(SelectFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.view_list, "field 'recyclerView'", RecyclerView.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    target.emptyPrompt = Utils.findRequiredViewAsType(source, R.id.view_empty, "field 'emptyPrompt'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.networkStatus = null;
    target.emptyPrompt = null;
  }
}
