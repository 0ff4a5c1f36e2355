// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves:
// only the members this app calls. The picker hands on to Android's date and time dialogs, so the
// wheel's look (sizes, colours, labels, spacing) is not kept.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final Context _context;
    private final OnTimeSelectListener _listener;
    private boolean[] _type = {true, true, true, true, true, true};
    private String _title = "";
    private String _submit;
    private String _cancel;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        _context = context;
        _listener = listener;
    }

    /**
     * Which of year, month, day, hour, minute and second are picked.
     */
    public TimePickerBuilder setType(boolean[] type) {
        _type = type;
        return this;
    }

    public TimePickerBuilder setTitleText(String title) {
        _title = title;
        return this;
    }

    public TimePickerBuilder setSubmitText(String submit) {
        _submit = submit;
        return this;
    }

    public TimePickerBuilder setCancelText(String cancel) {
        _cancel = cancel;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) {
        return this;
    }

    public TimePickerBuilder setTitleSize(int size) {
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        return this;
    }

    public TimePickerBuilder isCenterLabel(boolean centerLabel) {
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        return this;
    }

    public TimePickerBuilder setItemVisibleCount(int count) {
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(_context, _listener, _type, _title, _submit, _cancel);
    }
}
