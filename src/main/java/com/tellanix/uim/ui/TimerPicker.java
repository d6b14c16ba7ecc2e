/*
 * Builds a single-column wheel picker of timer periods with the bigkoo OptionsPicker library and
 * saves the chosen period through App. The constructor fills the row labels, reads the saved
 * period from App.shared() to preselect its row, and builds the view without showing it, so
 * callers must call show() afterwards. On submit the picked row index becomes a seconds string.
 * That string is turned back into a label for the listener and stored, together with the label, in
 * App. Three mappings connect the enum, the seconds string and the label, and each sends unknown
 * input to five seconds.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.tellanix.uim.App;
import com.tellanix.uim.R;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.util.ArrayList;
import java.util.EnumSet;

public class TimerPicker {

    /**
     * Built once in the constructor; show, dismiss and isShowing all act on this one instance.
     */
    private OptionsPickerView<String> pickerView;
    /**
     * Row labels in TimerPeriod ordinal order, so row i of the picker is TimerPeriod.values()[i],
     * which getPeriodValue relies on.
     */
    private ArrayList<String> options = new ArrayList<>();
    private Context context;

    /**
     * Receives the display label, not the seconds value, once a row is saved.
     */
    TimerListener listener;

    public interface TimerListener {
        void onSetTimer(String period);
    }

    /**
     * All setup happens here, so the context must be usable at construction; the picker is built
     * but stays hidden until show().
     */
    public TimerPicker(@NonNull Context context, @NonNull TimerListener listener) {
        this.context = context;
        this.listener = listener;
        showPicker();
    }


    private void populateOptions() {
        // EnumSet.allOf iterates in declaration order, so labels line up with values() indices; a
        // new constant also needs cases in the three switches or it falls to the five-second
        // default.
        for(TimerPeriod p : new ArrayList<>(EnumSet.allOf(TimerPeriod.class))) {
            options.add(getPeriodLabel(p));
        }
    }

    private void showPicker()
    {
        populateOptions();

        // A stored value outside the known seconds strings, such as "15", maps to FiveSeconds, so
        // the first row is preselected.
        final TimerPeriod selectedPeriod = periodFromValue(App.shared().getTimerPeriod());

        // The label comes from the same getPeriodLabel that filled options, so indexOf finds it; a
        // stored "600" gives TenMinutes and row index 5.
        int defaultSelectedIndex = options.indexOf(getPeriodLabel(selectedPeriod));


        OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener()
        {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v)
            {
                // options1 is the row index in the only column; options2 and options3 are unused
                // because no second or third list is passed.
                applyPeriod(getPeriodValue(options1));
            }
        });


        builder.setOptionsSelectChangeListener(new OnOptionsSelectChangeListener()
        {

            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3)
            {

            }
        });

        builder.setSubmitText(context.getString(R.string.action_save));

        builder.setCancelText(context.getString(R.string.action_cancel));


        pickerView = builder.build();
        // Passing null second and third lists gives a single wheel.
        pickerView.setPicker(options,null, null);

        // Set default selected.
        pickerView.setSelectOptions(defaultSelectedIndex);

    }






    public void show() {
        pickerView.show();
    }

    public void dismiss() {

        if(pickerView == null)
            return;

        pickerView.dismiss();
    }

    /**
     * Maps a seconds string back to its label resource by repeating getPeriodLabel's mapping keyed
     * by value instead of enum, so the two must change together; unknown strings give the
     * five-second label.
     */
    private String getDisplayLabel(String timerPeriod) {
        String timerPeriodLabel;
        switch (timerPeriod) {
            case "5" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_five_sec);
                break;
            case "10" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_ten_sec);
                break;
            case "30" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_thirty_sec);
                break;
            case "60" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_one_min);
                break;
            case "300" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_five_min);
                break;
            case "600" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_ten_min);
                break;
            case "1800" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_thirty_min);
                break;
            case "3600" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_one_hr);
                break;
            case "21600" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_Six_hr);
                break;
            case "43200" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_twelve_hr);
                break;
            case "86400" :
                timerPeriodLabel = context.getResources().getString(R.string.timer_one_day);
                break;
            default:
                timerPeriodLabel = context.getResources().getString(R.string.timer_five_sec);
        }
        return timerPeriodLabel;
    }


    public boolean isShowing() {
        return pickerView.isShowing();
    }


    /**
     * Row index to seconds string; index 3 is OneMinute and returns "60". An index outside 0 to 10
     * throws from the array access before the switch is reached.
     */
    private String getPeriodValue(int index) {
        TimerPeriod p = TimerPeriod.values()[index];
        switch (p) {
            case FiveSeconds:
                return "5";
            case TenSeconds:
                return "10";
            case ThirtySeconds:
                return "30";
            case OneMinute:
                return "60";
            case FiveMinutes:
                return "300";
            case TenMinutes:
                return "600";
            case ThirtyMinutes:
                return "1800";
            case OneHour:
                return "3600";
            case SixHours:
                return "21600";
            case TwelveHours:
                return "43200";
            case OneDay:
                return "86400";
            default:
                return "5";
        }
    }

    /**
     * The listener runs before App is updated, so if it reads App it still sees the previous
     * period; the label is stored alongside the value.
     */
    private void applyPeriod(String period) {
        listener.onSetTimer(getDisplayLabel(period));
        App.shared().setTimerPeriod(period);
        App.shared().setTimerPeriodTag(getDisplayLabel(period));
    }

    public enum TimerPeriod {
        FiveSeconds,
        TenSeconds,
        ThirtySeconds,
        OneMinute,
        FiveMinutes,
        TenMinutes,
        ThirtyMinutes,
        OneHour,
        SixHours,
        TwelveHours,
        OneDay
    }

    /**
     * Inverse of getPeriodValue; any unrecognised string yields FiveSeconds, while a null value
     * throws from the string switch.
     */
    private TimerPeriod periodFromValue(String value) {
        switch (value) {
            case "5":
                return TimerPeriod.FiveSeconds;
            case "10":
                return TimerPeriod.TenSeconds;
            case "30":
                return TimerPeriod.ThirtySeconds;
            case "60":
                return TimerPeriod.OneMinute;
            case "300":
                return TimerPeriod.FiveMinutes;
            case "600":
                return TimerPeriod.TenMinutes;
            case "1800":
                return TimerPeriod.ThirtyMinutes;
            case "3600":
                return TimerPeriod.OneHour;
            case "21600":
                return TimerPeriod.SixHours;
            case "43200":
                return TimerPeriod.TwelveHours;
            case "86400":
                return TimerPeriod.OneDay;
            default:
                return TimerPeriod.FiveSeconds;
        }
    }

    /**
     * Enum to localized label via string resources; the result is both the row text and the key
     * that indexOf searches for.
     */
    private String getPeriodLabel(TimerPeriod period) {
        String timerPeriod;
        switch (period) {
            case FiveSeconds :
                timerPeriod = context.getResources().getString(R.string.timer_five_sec);
                break;
            case TenSeconds :
                timerPeriod = context.getResources().getString(R.string.timer_ten_sec);
                break;
            case ThirtySeconds :
                timerPeriod = context.getResources().getString(R.string.timer_thirty_sec);
                break;
            case OneMinute :
                timerPeriod = context.getResources().getString(R.string.timer_one_min);
                break;
            case FiveMinutes :
                timerPeriod = context.getResources().getString(R.string.timer_five_min);
                break;
            case TenMinutes :
                timerPeriod = context.getResources().getString(R.string.timer_ten_min);
                break;
            case ThirtyMinutes :
                timerPeriod = context.getResources().getString(R.string.timer_thirty_min);
                break;
            case OneHour :
                timerPeriod = context.getResources().getString(R.string.timer_one_hr);
                break;
            case SixHours :
                timerPeriod = context.getResources().getString(R.string.timer_Six_hr);
                break;
            case TwelveHours :
                timerPeriod = context.getResources().getString(R.string.timer_twelve_hr);
                break;
            case OneDay :
                timerPeriod = context.getResources().getString(R.string.timer_one_day);
                break;
            default:
                timerPeriod = context.getResources().getString(R.string.timer_five_sec);
        }
        return timerPeriod;
    }


}
