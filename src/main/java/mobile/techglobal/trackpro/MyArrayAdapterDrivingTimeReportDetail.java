/*
 * Renders the rows of one vehicle's driving-time report. Each row comes from one entry of the
 * model's items and shows the driver, plate, durations, addresses and a time range. When the model
 * carries a per-driver summary, the last position shows a two-column grid of each driver's total
 * driving time instead. The model is kept so getView can reach the plate number and the summary as
 * well as the list handed to ArrayAdapter.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import mobile.techglobal.trackpro.models.report.DrivingTimeByDriverItem;
import mobile.techglobal.trackpro.models.report.DrivingTimeReportItem;
import mobile.techglobal.trackpro.models.report.DrivingTimeReportModel;

import org.jsoup.helper.StringUtil;

public class MyArrayAdapterDrivingTimeReportDetail extends ArrayAdapter<DrivingTimeReportItem> {
    DrivingTimeReportModel model;
    Activity mContext;
    int mLayoutId;

    /**
     * model.items goes to ArrayAdapter, so the row count is items.size(); the activity supplies
     * the layout inflater and the window width.
     */
    public MyArrayAdapterDrivingTimeReportDetail(Activity context, int layoutId, DrivingTimeReportModel model) {
        super(context, layoutId, model.items);
        this.mContext = context;
        this.mLayoutId = layoutId;
        this.model = model;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = null;
        context = getContext();
        LayoutInflater inflater = mContext.getLayoutInflater();
        // A new row is inflated on each call; it is returned unfilled when neither branch applies,
        // as with an empty item list.
        View rowView = inflater.inflate(this.mLayoutId, null);

        // The last row shows the driving time summary per driver when it is available
        if (this.model.drivingTimeByDriver != null && !this.model.drivingTimeByDriver.isEmpty() &&
            this.model.items.size() > 0 && position >= 0 && position == this.model.items.size() -1) {
            // Example: 3 items and 2 drivers give item rows at positions 0 and 1 and the summary
            // grid at position 2, so the summary takes the last item's place.
            View drivingTimeByDrivingItemView = inflater.inflate(R.layout.custom_item_driving_time_by_driver_layout, null);
            GridLayout drivingTimeByDrivingItem_Gl = (GridLayout) drivingTimeByDrivingItemView.findViewById(R.id.driver_gl);
            for (int i = 0; i < this.model.drivingTimeByDriver.size(); i++) {
                DrivingTimeByDriverItem report = this.model.drivingTimeByDriver.get(i);
                FrameLayout drivingTimeByDrivingItemLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.driving_time_by_driver_item, null);
                TextView driverNameTv = (TextView) drivingTimeByDrivingItemLayout.findViewById(R.id.driver_name_tv);
                TextView drivingTimeTv = (TextView) drivingTimeByDrivingItemLayout.findViewById(R.id.driving_time_tv);

                // isBlank counts null, empty and whitespace-only text as blank, so such entries
                // get placeholder text.
                driverNameTv.setText(StringUtil.isBlank(report.driverName) ? "Blank" : report.driverName);
                drivingTimeTv.setText(StringUtil.isBlank(report.totalDrivingTime) ? "00:00:00" : report.totalDrivingTime);

                // Each cell gets half the window width minus 4, and even indexes add an 8-pixel
                // right margin, so two cells fit side by side. On a 1080-pixel window each cell is
                // 536, and 536 + 8 + 536 = 1080.
                int width = mContext.getWindow().getDecorView().getWidth() / 2 - 4;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, i % 2 == 0 ? 8 : 0, 8);
                drivingTimeByDrivingItemLayout.setLayoutParams(params);

                drivingTimeByDrivingItem_Gl.addView(drivingTimeByDrivingItemLayout);
            }

            return drivingTimeByDrivingItemView;
        } else if (this.model.items.size() > 0 && position >= 0) {
            DrivingTimeReportItem report = this.model.items.get(position);
            TextView plateNumberTv = (TextView) rowView.findViewById(R.id.plate_number_tv);
            TextView drivingTimeTv = (TextView) rowView.findViewById(R.id.driving_time_tv);
            TextView stopTimeTv = (TextView) rowView.findViewById(R.id.stop_time_tv);
            TextView startAddressTv = (TextView) rowView.findViewById(R.id.start_address_tv);
            TextView endAddressTv = (TextView) rowView.findViewById(R.id.end_address_tv);
            TextView dateTimeTv = (TextView) rowView.findViewById(R.id.date_time_tv);
            TextView driverNameTv = (TextView) rowView.findViewById(R.id.driver_name_tv);
            TextView driverLicenseTv = (TextView) rowView.findViewById(R.id.driver_license_tv);

            driverNameTv.setText(report.driverName);
            driverLicenseTv.setText(report.driverLicense);
            plateNumberTv.setText(this.model.plateNumber);
            drivingTimeTv.setText(report.drivingDuration);
            drivingTimeTv.setSelected(true);
            stopTimeTv.setText(report.stoppingDuration);
            stopTimeTv.setSelected(true);
            startAddressTv.setText(report.startAddress);
            startAddressTv.setSelected(true);
            endAddressTv.setText(report.endAddress);
            endAddressTv.setSelected(true);
            // Start and end times use HH:mm, and only the start date is shown as dd/MM/yyyy,
            // joined by fixed literal words. Formatting uses the device's default time zone.
            SimpleDateFormat simpleTimeDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateTimeTv.setText(simpleTimeDateFormat.format(report.startDate) + " đến "
                    + simpleTimeDateFormat.format(report.endDate) + " Ngày " +
                    simpleDateFormat.format(report.startDate));
        }
        return rowView;
    }
}
