/*
 * Binds Area objects to list rows and opens AddAreaActivity with the tapped Area. Each row shows
 * name and device, address, radius in metres with a localized label, and two icons for the In and
 * Out flags.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Area;

public class AreaListAdapter extends ArrayAdapter<Area> {

    Activity context;
    int layoutId;
    ArrayList<Area> myArray;
    BaseActivity _base;

    public AreaListAdapter(Activity context, int layoutId, ArrayList<Area> myList){

        super(context, layoutId, myList);

        this.context = context;
        this.layoutId = layoutId;
        this.myArray = myList;

        // The context must be a BaseActivity or this cast throws; it supplies localized strings by
        // key.
        _base = (BaseActivity)context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on each call and convertView is ignored.
        View row = inflater.inflate(layoutId, null);
        // With an empty list the row is returned unfilled and without a click listener.
        if (myArray.size() > 0 && position >= 0) {
            final Area area = myArray.get(position);

            TextView txtName = (TextView) row.findViewById(R.id.area_name);
            // Name "Home" and DeviceName "Car 1" give "Home - Car 1"; a null or empty Name gives
            // "Car 1".
            txtName.setText(area.Name != null && !area.Name.isEmpty() ? area.Name + " - " + area.DeviceName: area.DeviceName);

            TextView txtAddress = (TextView) row.findViewById(R.id.area_address);
            txtAddress.setText(area.Address);

            TextView txtRadius = (TextView) row.findViewById(R.id.area_radius);
            // A Radius of 200 gives the localized label followed by ": 200m".
            txtRadius.setText(_base.getString("common_radius") + ": " + area.Radius + "m");

            ImageView AlertOnIn = (ImageView) row.findViewById(R.id.alertOnIn);
            AlertOnIn.setImageResource(area.In ? R.drawable.fill_selected : R.drawable.fill_normal);

            ImageView AlertOnOut = (ImageView) row.findViewById(R.id.alertOnOut);
            AlertOnOut.setImageResource(area.Out ? R.drawable.fill_selected : R.drawable.fill_normal);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, AddAreaActivity.class);

                    Bundle bundle = new Bundle();
                    // putSerializable takes a Serializable, so Area must implement it for the edit
                    // screen to receive the tapped area.
                    bundle.putSerializable("area", area);

                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
        return row;
    }

}
