package com.calvirio.commonlib.base;

import android.content.res.Resources;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * 时间选择器辅助：把 TimePicker 的分钟列换成给定的显示值。
 * The minute column then holds indexes 0..values.length-1 and shows values[index]; the caller
 * turns the index back into minutes (for example index * 5). Works on a TimePicker in spinner
 * mode (android:timePickerMode="spinner"); a clock-mode picker has no minute column and is left
 * as it is.
 */
public class MyTimePickerDialog {

    public static void setNumberPickerTextSize(TimePicker timePicker, String[] minuteDisplayValues) {
        if (timePicker == null || minuteDisplayValues == null || minuteDisplayValues.length == 0) {
            return;
        }
        int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
        View view = minuteId != 0 ? timePicker.findViewById(minuteId) : null;
        if (!(view instanceof NumberPicker)) {
            return;
        }
        NumberPicker minutePicker = (NumberPicker) view;
        int value = minutePicker.getValue();
        // The old display values must go before the range changes, or the picker rejects the range.
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteDisplayValues.length - 1);
        minutePicker.setDisplayedValues(minuteDisplayValues);
        minutePicker.setValue(Math.min(value, minuteDisplayValues.length - 1));
    }
}
