/*
 * Renders one row per tracked device in a list, joining each ProductState with the matching
 * Product and live DataItemViewModel held by TrackProApplication. getView fills in the name, IMEI,
 * model, status icon, status text with its colour, the address and the temperature. It also wires
 * four row actions and the info area. Each of these acts only when live data exists and the
 * tracker has not expired. Expiry and missing data are checked after the normal status is set, so
 * their text and colour replace it. Addresses come first from the static cache and then from the
 * application's address map.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.constant.VehicleStatus;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.ProductState;

public class ProductStateArrayAdapter extends ArrayAdapter<ProductState> {
    Activity context;
    int layoutId;
    List<ProductState> states;
    /**
     * The constructor casts the context to BaseActivity, so only a BaseActivity can host this
     * adapter.
     */
    BaseActivity _base = null;
    private TrackProApplication _app;
    /**
     * This is a static cache shared by every adapter instance, keyed by gp_uin. It is only read
     * here, and an entry in it takes priority over the application's address map.
     */
    public static HashMap <String,String> address = new HashMap<>();

    public ProductStateArrayAdapter(@NonNull Activity context, int resource, @NonNull List<ProductState> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutId = resource;
        this.states = objects;
        // Both casts throw ClassCastException unless the activity is a BaseActivity and its
        // application is a TrackProApplication.
        this._base = (BaseActivity) context;
        _app = (TrackProApplication) context.getApplication();

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row, and the view argument is not reused. If the guard below
        // fails, this blank row is returned.
        View listItemView = inflater.inflate(this.layoutId, null);
        if (this.states.size() > 0 && position >= 0) {
            ProductState state = this.states.get(position);
            // The app's product list is scanned linearly for a product whose gp_uin equals the
            // state's uin. If none is found, the row stays blank.
            Product product = this._app.Products.stream().filter((p) -> p.gp_uin.equals(state.uin)).findAny().orElse(null);

            if (product == null) {
                return  listItemView;
            }
            // The item can be null when no live data exists for this uin. Every later branch and
            // click handler checks for that.
            final DataItemViewModel item = this._app.DataItems.get(state.uin);
            final VehicleStatus status = VehicleStatus.find((state.state));
            RelativeLayout itemInfoLayout = (RelativeLayout) listItemView.findViewById(R.id.item_info);

            itemInfoLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting the row makes its item the application's current item and switches
                    // the ViewPager to its first page with a smooth scroll.
                    if (item != null && !item.Tracker.Expired) {

                        _app.CurrentItem = item;
                        ViewPager viewPager = (ViewPager) context.findViewById(R.id.viewpager);
                        viewPager.setCurrentItem(0, true);

                        List<Fragment> fragments = ((FragmentActivity) context).getSupportFragmentManager().getFragments();

                        for (int i = 0; i < fragments.size(); i++) {
                            if (fragments.get(i) instanceof TrackingFragment) {
                                break;
                            }
                        }
                    }

                }
            });
            TextView textName = (TextView) listItemView.findViewById(R.id.gp_name);
            textName.setText(product.gp_name);


            TextView textUin = (TextView) listItemView.findViewById(R.id.gp_uin);
            textUin.setText("IMEI: " + product.gp_uin);

            TextView textModel = (TextView) listItemView.findViewById(R.id.gp_model);
            textModel.setText(product.gp_model);

            ImageView icon = (ImageView) listItemView.findViewById(R.id.gp_icon);
            int resIcon = status.getResourceId(this.context, product.gp_icon);
            // An icon id of zero or less leaves the layout's default drawable in place.
            if (resIcon > 0) {
                icon.setImageDrawable(ContextCompat.getDrawable(this.getContext(), resIcon));
            }

            TextView statusTextView = (TextView) listItemView.findViewById(R.id.status);
            String statusText = status.getString(this.context);
            // Extra info is shown in brackets, so a status text S with extra info E is displayed
            // as "S (E)".
            if (state.extraStateInfo != null && !state.extraStateInfo.isEmpty()) {
                statusText = String.format("%s (%s)", statusText, state.extraStateInfo);
            }
            statusTextView.setText(statusText);
            // Moving is shown green, Staying orange and every other status gray. The expiry checks
            // further down can still override these colours.
            if (status == VehicleStatus.Moving) {
                statusTextView.setTextColor(Color.parseColor("#34a853"));
            } else if (status == VehicleStatus.Staying) {
                statusTextView.setTextColor(Color.parseColor("#e07b39"));
            } else {

                statusTextView.setTextColor(Color.GRAY);
            }

            TextView addressTextView = (TextView)listItemView.findViewById(R.id.address_tv);
            // If neither the static cache nor the app's Addesses map has an entry, the text view
            // keeps its layout default. The Addesses lookup is keyed by the GPS report's Uin.
            if(address.get(product.gp_uin) != null)
            {
                addressTextView.setText(address.get(product.gp_uin));
                addressTextView.setTextColor(Color.parseColor("#4c4c4c"));
            }
            else
            {
                if(item != null && item.GpsReport != null && _app.Addesses != null)
                {
                    String add = _app.Addesses.get(item.GpsReport.Uin);
                    if (add != null)
                    {
                        addressTextView.setText(add);
                        addressTextView.setTextColor(Color.parseColor("#4c4c4c"));
                    }
                }
            }

            // This runs after the normal status is written, so an expired tracker shows the red
            // expiry alert. With no item, the product's own isExpire flag picks between the red
            // expiry alert and a gray no-data message.
            if(item != null && item.Tracker.Expired) {
                statusTextView.setTextColor(Color.RED);
                statusTextView.setText(_base.getString("expire_time_alert"));

            } else if (item == null) {
                if(!product.isExpire)
                {
                    statusTextView.setText(_base.getString("common_no_data_found_alert"));
                    statusTextView.setTextColor(Color.GRAY);
                }
                else
                {
                    statusTextView.setText(_base.getString("expire_time_alert"));
                    statusTextView.setTextColor(Color.RED);
                }
            }

            RelativeLayout history_layout = (RelativeLayout) listItemView.findViewById(R.id.go_to_history);

            history_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // History, device info and track detail each open their own activity with the
                    // product's gp_uin as the "uin" extra, and only for a live, non-expired item.
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, HistoryActivity.class);
                        intent.putExtra("uin", product.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            RelativeLayout deviceinfo_layout = (RelativeLayout) listItemView.findViewById(R.id.go_to_device_info);
            deviceinfo_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, DeviceDetailActivity.class);
                        intent.putExtra("uin", product.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            RelativeLayout trackDetail_layout = (RelativeLayout) listItemView.findViewById(R.id.go_to_track_detail);
            trackDetail_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null && !item.Tracker.Expired) {
                        Intent intent = new Intent(context, TrackDetailActivity.class);
                        intent.putExtra("uin", product.gp_uin);
                        context.startActivity(intent);
                    }
                }
            });

            // This container is looked up in the host activity, not in the row. It is shared by
            // all rows and is made visible only after a fragment is placed in it.
            LinearLayout layoutFucntions = (LinearLayout) context.findViewById(R.id.layout_fucntions);
            RelativeLayout go_to_more = (RelativeLayout) listItemView.findViewById(R.id.go_to_more);
            go_to_more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null && !item.Tracker.Expired) {

                        Fragment fragment = new DeviceFucntionsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("uin", product.gp_uin);
                        fragment.setArguments(bundle);

                        // The fragment replaces whatever the container holds and is added to the
                        // back stack, so Back removes it again.
                        FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.layout_fucntions, fragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        layoutFucntions.setVisibility(View.VISIBLE);
                    }
                }
            });

            LinearLayout temperatureLayout = listItemView.findViewById(R.id.temperature_layout);
            TextView temperatureTv = listItemView.findViewById(R.id.temperature_tv);
            // The temperature block is shown only when the tracker reports a temperature sensor
            // and a GPS report exists. Otherwise it is hidden, so a recycled layout never shows
            // stale data.
            if (item != null && item.Tracker != null && item.Tracker.HasTemperatureSensor && item.GpsReport != null) {
                temperatureLayout.setVisibility(View.VISIBLE);
                // The value comes from the report's FuelLevel field.
                double temperature = item.GpsReport.FuelLevel;
                // Round to 2 decimal points
                temperature = Math.round(temperature * 100);
                // Rounding works by scaling: 23.456 becomes 2345.6, rounds to 2346, then divides
                // back to 23.46.
                temperature = temperature / 100;
                temperatureTv.setText(Double.toString(temperature));
            } else {
                temperatureLayout.setVisibility(View.GONE);
            }
        }
        return listItemView;
    }
}
