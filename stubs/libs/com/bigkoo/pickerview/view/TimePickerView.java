// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves:
// a date dialog when a day is picked, then a time dialog when a time is, then the listener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context _context;
    private final OnTimeSelectListener _listener;
    private final boolean[] _type;
    private final String _title;
    private final String _submit;
    private final String _cancel;
    private final Calendar _date = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, String title, String submit, String cancel) {
        _context = context;
        _listener = listener;
        _type = type;
        _title = title;
        _submit = submit;
        _cancel = cancel;
    }

    public void setDate(Calendar date) {
        _date.setTime(date.getTime());
    }

    public void show() {
        if (_type[0] || _type[1] || _type[2]) {
            DatePickerDialog dialog = new DatePickerDialog(_context, (view, year, month, day) -> {
                _date.set(year, month, day);
                if (hasTime()) showTime();
                else selected();
            }, _date.get(Calendar.YEAR), _date.get(Calendar.MONTH), _date.get(Calendar.DAY_OF_MONTH));
            show(dialog, dialog);
        } else if (hasTime()) {
            showTime();
        } else {
            // With no field chosen, the listener fires at once without any dialog, whereas the
            // library still shows its picker.
            selected();
        }
    }

    private boolean hasTime() {
        return _type[3] || _type[4] || _type[5];
    }

    private void showTime() {
        TimePickerDialog dialog = new TimePickerDialog(_context, (view, hour, minute) -> {
            _date.set(Calendar.HOUR_OF_DAY, hour);
            _date.set(Calendar.MINUTE, minute);
            // Seconds always become 0, even when the type asks for a seconds wheel, which the
            // library would show.
            _date.set(Calendar.SECOND, 0);
            selected();
        }, _date.get(Calendar.HOUR_OF_DAY), _date.get(Calendar.MINUTE), true);
        show(dialog, dialog);
    }

    private void show(AlertDialog dialog, DialogInterface.OnClickListener submit) {
        dialog.setTitle(_title);
        if (_submit != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, _submit, submit);
        if (_cancel != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, _cancel, submit);
        dialog.show();
    }

    private void selected() {
        _listener.onTimeSelect(_date.getTime(), null);
    }
}
