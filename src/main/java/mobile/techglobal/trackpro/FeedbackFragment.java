package mobile.techglobal.trackpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The feedback page, shown over the tabs in its container; the back control closes it.
 */
public class FeedbackFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        view.findViewById(R.id.btn_back_page).setOnClickListener(v -> {
            getParentFragmentManager().popBackStack();
            if (container != null) container.setVisibility(View.GONE);
        });
        return view;
    }
}
