package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The functions panel of the device named by the "uin" argument, shown over the tabs in its
 * container; the back control closes it.
 */
public class DeviceFucntionsFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_functions_fragment, container, false);
        if (getArguments() != null)
            ((TextView) view.findViewById(R.id.tv_device)).setText(getArguments().getString("uin"));
        view.findViewById(R.id.btn_back_page).setOnClickListener(v -> {
            getParentFragmentManager().popBackStack();
            if (container != null) container.setVisibility(View.GONE);
        });
        return view;
    }
}
