/*
 * Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview), which no package registry serves.
 * Only what the app uses, with the first column of options (the app passes no second or third column): a dialog
 * with cancel and submit buttons over a wheel of the options. Submit reports the chosen row and closes it.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder builder;
    private List<T> options;
    private int selected;
    private Dialog dialog;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
    }

    /**
     * Only the first column is kept, whereas the library also shows linked second and third
     * columns.
     */
    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options = options1;
        this.selected = 0;
    }

    public void setSelectOptions(int option1) {
        this.selected = option1;
    }

    public void show() {
        if (isShowing() || options == null || options.isEmpty()) {
            return;
        }
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(options.get(i));
        }
        NumberPicker wheel = new NumberPicker(builder.context);
        wheel.setDisplayedValues(labels);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setValue(Math.max(0, Math.min(selected, labels.length - 1)));
        wheel.setOnValueChangedListener((picker, oldValue, newValue) -> {
            selected = newValue;
            if (builder.changeListener != null) {
                // The second and third indexes are always 0 here, where the library reports each
                // column's row.
                builder.changeListener.onOptionsSelectChanged(newValue, 0, 0);
            }
        });

        TextView cancel = new TextView(builder.context);
        cancel.setText(builder.cancelText != null ? builder.cancelText : builder.context.getString(android.R.string.cancel));
        cancel.setOnClickListener(v -> dismiss());
        TextView submit = new TextView(builder.context);
        submit.setText(builder.submitText != null ? builder.submitText : builder.context.getString(android.R.string.ok));
        submit.setOnClickListener(v -> {
            selected = wheel.getValue();
            dismiss();
            if (builder.selectListener != null) {
                builder.selectListener.onOptionsSelect(selected, 0, 0, v);
            }
        });
        LinearLayout bar = new LinearLayout(builder.context);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        submit.setGravity(Gravity.END);
        bar.addView(submit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(bar);
        content.addView(wheel);

        // This always shows a plain Dialog, whereas the library by default attaches its view to
        // the activity's window.
        dialog = new Dialog(builder.context);
        dialog.setContentView(content);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
