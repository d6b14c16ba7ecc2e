/*
 * Connects a PasswordFragment's fields to views in a given view tree and forwards its button
 * presses to that fragment. The constructor looks up each required view by id, casts it to the
 * field's declared type and assigns it. For each of the twelve buttons (digits zero to nine, back
 * and cancel) it also keeps the raw View in a private field and attaches a debounced click
 * listener that calls target.onViewClicked. btn_back also gets a long-click listener that calls
 * onViewLongClicked. unbind() undoes all of this: it nulls every target field, detaches the
 * listeners through the kept views and drops its own references, and it may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PasswordFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in. It stays set until unbind(), and null afterwards means
   * the binding has already been cleared.
   */
  private PasswordFragment target;

  /**
   * Each of these raw View references is kept so unbind() can still remove the listener after the
   * fragment's typed field has been nulled.
   */
  private View btnOneView;

  private View btnTwoView;

  private View btnThreeView;

  private View btnFourView;

  private View btnFiveView;

  private View btnSixView;

  private View btnSevenView;

  private View btnEightView;

  private View btnNineView;

  private View btnZeroView;

  private View btnBackView;

  private View btnCancelView;

  /**
   * findRequiredView and findRequiredViewAsType throw if an id is absent from source, with the
   * quoted description naming the field. castView throws if the view is not of the requested
   * class, so a layout missing any of these ids fails here rather than later.
   */
  public PasswordFragment_ViewBinding(final PasswordFragment target, View source) {
    this.target = target;

    // Scratch variable reused for each clickable view, so the same instance is cast into the
    // field, stored for unbind() and given the listener.
    View view;
    // Views without listeners are found and cast in one step, and no raw reference is kept for
    // them because unbind() only nulls their fields.
    target.textEnterValidationCode = Utils.findRequiredViewAsType(source, R.id.text_enter_validation_code, "field 'textEnterValidationCode'", TextView.class);
    target.invalidCode = Utils.findRequiredViewAsType(source, R.id.invalid_code, "field 'invalidCode'", TextView.class);
    target.code1 = Utils.findRequiredViewAsType(source, R.id.code_1, "field 'code1'", ImageView.class);
    target.code2 = Utils.findRequiredViewAsType(source, R.id.code_2, "field 'code2'", ImageView.class);
    target.code3 = Utils.findRequiredViewAsType(source, R.id.code_3, "field 'code3'", ImageView.class);
    target.code4 = Utils.findRequiredViewAsType(source, R.id.code_4, "field 'code4'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_one, "field 'btnOne' and method 'onViewClicked'");
    target.btnOne = Utils.castView(view, R.id.btn_one, "field 'btnOne'", ImageButton.class);
    btnOneView = view;
    // DebouncingOnClickListener is ButterKnife's click filter, which drops a further click
    // arriving before the previous one's handling has finished.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All keypad buttons share this one handler, so onViewClicked must tell them apart by v's
        // id.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_two, "field 'btnTwo' and method 'onViewClicked'");
    target.btnTwo = Utils.castView(view, R.id.btn_two, "field 'btnTwo'", ImageButton.class);
    btnTwoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_three, "field 'btnThree' and method 'onViewClicked'");
    target.btnThree = Utils.castView(view, R.id.btn_three, "field 'btnThree'", ImageButton.class);
    btnThreeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_four, "field 'btnFour' and method 'onViewClicked'");
    target.btnFour = Utils.castView(view, R.id.btn_four, "field 'btnFour'", ImageButton.class);
    btnFourView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_five, "field 'btnFive' and method 'onViewClicked'");
    target.btnFive = Utils.castView(view, R.id.btn_five, "field 'btnFive'", ImageButton.class);
    btnFiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_six, "field 'btnSix' and method 'onViewClicked'");
    target.btnSix = Utils.castView(view, R.id.btn_six, "field 'btnSix'", ImageButton.class);
    btnSixView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_seven, "field 'btnSeven' and method 'onViewClicked'");
    target.btnSeven = Utils.castView(view, R.id.btn_seven, "field 'btnSeven'", ImageButton.class);
    btnSevenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_eight, "field 'btnEight' and method 'onViewClicked'");
    target.btnEight = Utils.castView(view, R.id.btn_eight, "field 'btnEight'", ImageButton.class);
    btnEightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_nine, "field 'btnNine' and method 'onViewClicked'");
    target.btnNine = Utils.castView(view, R.id.btn_nine, "field 'btnNine'", ImageButton.class);
    btnNineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_zero, "field 'btnZero' and method 'onViewClicked'");
    target.btnZero = Utils.castView(view, R.id.btn_zero, "field 'btnZero'", ImageButton.class);
    btnZeroView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // btn_back is the only view bound to two methods, so its description lists both and it gets
    // two listeners below.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack', method 'onViewClicked', and method 'onViewLongClicked'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The long-click listener is plain, not debounced. If onViewLongClicked returns true the long
    // press is consumed and no click follows; if it returns false, the click listener above also
    // fires on release.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onViewLongClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onViewClicked'");
    // btnCancel is cast to ImageView, unlike the other keys which are ImageButton, so the fragment
    // field must be of a type that accepts it.
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", ImageView.class);
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // These three views are only referenced, not made clickable.
    target.remainingTimes = Utils.findRequiredViewAsType(source, R.id.remaining_times, "field 'remainingTimes'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'layout'", ConstraintLayout.class);
    target.mask = Utils.findRequiredViewAsType(source, R.id.mask, "field 'mask'", ImageView.class);
  }

  @Override
  public void unbind() {
    PasswordFragment target = this.target;
    // A second unbind() on the same binding fails here instead of calling methods on the now-null
    // stored views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before any other work, so even a partial unbind counts as done.
    this.target = null;

    // Nulling the fragment's fields keeps it from holding views of a destroyed layout.
    target.textEnterValidationCode = null;
    target.invalidCode = null;
    target.code1 = null;
    target.code2 = null;
    target.code3 = null;
    target.code4 = null;
    target.btnOne = null;
    target.btnTwo = null;
    target.btnThree = null;
    target.btnFour = null;
    target.btnFive = null;
    target.btnSix = null;
    target.btnSeven = null;
    target.btnEight = null;
    target.btnNine = null;
    target.btnZero = null;
    target.btnBack = null;
    target.btnCancel = null;
    target.remainingTimes = null;
    target.layout = null;
    target.mask = null;

    // Listeners are removed through the stored views because the anonymous listeners hold target
    // and would otherwise keep it reachable from the views.
    btnOneView.setOnClickListener(null);
    btnOneView = null;
    btnTwoView.setOnClickListener(null);
    btnTwoView = null;
    btnThreeView.setOnClickListener(null);
    btnThreeView = null;
    btnFourView.setOnClickListener(null);
    btnFourView = null;
    btnFiveView.setOnClickListener(null);
    btnFiveView = null;
    btnSixView.setOnClickListener(null);
    btnSixView = null;
    btnSevenView.setOnClickListener(null);
    btnSevenView = null;
    btnEightView.setOnClickListener(null);
    btnEightView = null;
    btnNineView.setOnClickListener(null);
    btnNineView = null;
    btnZeroView.setOnClickListener(null);
    btnZeroView = null;
    btnBackView.setOnClickListener(null);
    // btn_back alone also has a long-click listener to remove.
    btnBackView.setOnLongClickListener(null);
    btnBackView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
