/*
 * Fills a product row with its name, its UIN shown as IMEI, and its model, reusing the recycled
 * row when the list provides one.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.models.Product;

/**
 * Rows with a product's name, IMEI and model.
 */
public class MyArrayAdapterSearchProduct extends ArrayAdapter<Product> {
    private final Activity _context;
    private final int _layoutId;

    public MyArrayAdapterSearchProduct(Activity context, int layoutId, ArrayList<Product> products) {
        super(context, layoutId, products);
        _context = context;
        _layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new row while scrolling; every field is set again
        // below, so no values from the reused row remain.
        View row = convertView != null ? convertView : _context.getLayoutInflater().inflate(_layoutId, parent, false);
        Product product = getItem(position);
        ((TextView) row.findViewById(R.id.product_name_tv)).setText(product.gp_name);
        ((TextView) row.findViewById(R.id.product_uin_tv)).setText("IMEI: " + product.gp_uin);
        ((TextView) row.findViewById(R.id.product_model_tv)).setText(product.gp_model);
        return row;
    }
}
