/*
 * Adapts a time-sorted alarm list to rows, each with an optional day header, the device name, and
 * the alarm's type and time. dayHeaders computes the header positions once from the list, and
 * getView shows the header only at those positions. The device name comes from the application's
 * data item for the alarm's UIN, falling back to the UIN itself.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Warning;

/**
 * Alarm rows: a day header where the position is in the header list, then the device, the alarm
 * and its time.
 */
public class MyArrayAdapterAlarm extends ArrayAdapter<Warning> {
    private final Activity _context;
    private final int _layoutId;
    /**
     * Positions of each day's first row.
     */
    private final ArrayList<Integer> _headers;

    public MyArrayAdapterAlarm(Activity context, int layoutId, ArrayList<Warning> alarms, ArrayList<Integer> headers) {
        super(context, layoutId, alarms);
        _context = context;
        _layoutId = layoutId;
        _headers = headers;
    }

    /**
     * The positions where a new day starts in a list sorted by time.
     */
    public static ArrayList<Integer> dayHeaders(List<Warning> alarms) {
        ArrayList<Integer> headers = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Starts empty, so position 0 of a non-empty list always gets a header.
        String date = "";
        for (int i = 0; i < alarms.size(); i++) {
            String day = format.format(alarms.get(i).Time);
            // For example, days A, A, B give headers [0, 2].
            if (!day.equals(date)) headers.add(i);
            date = day;
        }
        return headers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : _context.getLayoutInflater().inflate(_layoutId, parent, false);
        Warning alarm = getItem(position);
        TextView header = row.findViewById(R.id.header_item);
        // Set on every call, since a recycled row may carry a visible header from another
        // position.
        header.setVisibility(_headers.contains(position) ? View.VISIBLE : View.GONE);
        header.setText(new SimpleDateFormat("dd/MM/yyyy").format(alarm.Time));

        DataItemViewModel item = ((TrackProApplication) _context.getApplication()).DataItems.get(alarm.Uin);
        ((TextView) row.findViewById(R.id.tv_device)).setText(item != null ? item.Product.gp_name : alarm.Uin);
        ((TextView) row.findViewById(R.id.tv_alert_name)).setText(alarm.Type);
        ((TextView) row.findViewById(R.id.tv_time)).setText(new SimpleDateFormat("HH:mm:ss").format(alarm.Time));
        return row;
    }
}
