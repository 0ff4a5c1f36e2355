/*
 * Lists the user's products whose camera model supports live video and that have a data item,
 * rebuilding the list on each resume. A tap makes that vehicle the application's current item and
 * then opens the live video screen.
 */
package mobile.techglobal.trackpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Product;

/**
 * The camera tab: the vehicles whose camera can stream live; a tap opens the live video.
 */
public class CameraFragment extends FragmentBase {
    private TrackProApplication _app;
    private ListView _devicesLv;
    /**
     * Row positions index this list, so it must match the adapter's contents.
     */
    private final ArrayList<Product> _cameras = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        _app = (TrackProApplication) getActivity().getApplication();
        _devicesLv = view.findViewById(R.id.device_camera_lv);
        _devicesLv.setOnItemClickListener((parent, row, position, id) -> {
            // Looks the item up by the tapped product's UIN; onResume kept only products that had
            // an item.
            _app.CurrentItem = _app.DataItems.get(_cameras.get(position).gp_uin);
            startActivity(new Intent(getActivity(), LiveVideoV2Activity.class));
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _cameras.clear();
        for (Product product : _app.Products) {
            // Both a live-capable model and a known data item are required, so a tap never selects
            // a product with no item.
            if (Constants.SupportLiveModels.contains(CommonHelper.getCamModel(product.gp_model)) && _app.DataItems.get(product.gp_uin) != null)
                _cameras.add(product);
        }
        _devicesLv.setAdapter(new MyArrayAdapterSearchProduct(getActivity(), R.layout.custom_item_product_layout, _cameras));
    }
}
