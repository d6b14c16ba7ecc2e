/*
 * Binds DialFragment's views with ButterKnife. The constructor finds each required view in the
 * inflated layout, stores the spinner, extension field and call button in the fragment, and routes
 * clicks on the call key, ten digit keys and back key to the fragment's methods. unbind undoes all
 * of this and may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class DialFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null on unbind, which is what makes a second unbind throw.
   */
  private DialFragment target;

  /**
   * Each view that gets a listener is kept here, so unbind can detach that listener.
   */
  private View viewBtnCall;
  private View viewNumber0;
  private View viewNumber1;
  private View viewNumber2;
  private View viewNumber3;
  private View viewNumber4;
  private View viewNumber5;
  private View viewNumber6;
  private View viewNumber7;
  private View viewNumber8;
  private View viewNumber9;
  private View viewNumberBack;

  public DialFragment_ViewBinding(DialFragment target, View source) {
    this.target = target;

    // The ButterKnife lookup throws, naming the quoted field, if the view is missing or has
    // another type.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.view_spinner, "field 'mSpinner'", AppCompatSpinner.class);
    target.inputExtension = Utils.findRequiredViewAsType(source, R.id.input_extension, "field 'inputExtension'", AppCompatEditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.view_number_call, "field 'btnCall' and method 'clickCall'");
    target.btnCall = Utils.castView(view, R.id.view_number_call, "field 'btnCall'", ImageButton.class);
    viewBtnCall = view;
    // The debouncing listener drops a second click delivered before the first has been handled, on
    // top of the 300 ms disable in clickCall.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCall(p0);
      }
    });
    // All ten digit keys call clickNumber, which takes the digit from the id's offset from
    // view_number_0, so these ids must stay consecutive.
    view = Utils.findRequiredView(source, R.id.view_number_0, "method 'clickNumber'");
    viewNumber0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_1, "method 'clickNumber'");
    viewNumber1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_2, "method 'clickNumber'");
    viewNumber2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_3, "method 'clickNumber'");
    viewNumber3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_4, "method 'clickNumber'");
    viewNumber4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_5, "method 'clickNumber'");
    viewNumber5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_6, "method 'clickNumber'");
    viewNumber6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_7, "method 'clickNumber'");
    viewNumber7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_8, "method 'clickNumber'");
    viewNumber8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_9, "method 'clickNumber'");
    viewNumber9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickNumber(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_number_back, "method 'clickBack' and method 'longClickBack'");
    viewNumberBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack(p0);
      }
    });
    // Returns longClickBack's result, which is always true, so the long press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.longClickBack(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DialFragment target = this.target;
    // Calling unbind a second time is an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's fields are nulled, which the null checks in DialFragment rely on.
    target.mSpinner = null;
    target.inputExtension = null;
    target.btnCall = null;

    // Each listener is removed before its reference is dropped, so the views stop pointing at the
    // fragment.
    viewBtnCall.setOnClickListener(null);
    viewBtnCall = null;
    viewNumber0.setOnClickListener(null);
    viewNumber0 = null;
    viewNumber1.setOnClickListener(null);
    viewNumber1 = null;
    viewNumber2.setOnClickListener(null);
    viewNumber2 = null;
    viewNumber3.setOnClickListener(null);
    viewNumber3 = null;
    viewNumber4.setOnClickListener(null);
    viewNumber4 = null;
    viewNumber5.setOnClickListener(null);
    viewNumber5 = null;
    viewNumber6.setOnClickListener(null);
    viewNumber6 = null;
    viewNumber7.setOnClickListener(null);
    viewNumber7 = null;
    viewNumber8.setOnClickListener(null);
    viewNumber8 = null;
    viewNumber9.setOnClickListener(null);
    viewNumber9 = null;
    viewNumberBack.setOnClickListener(null);
    viewNumberBack.setOnLongClickListener(null);
    viewNumberBack = null;
  }
}
