/*
 * Common base of the app's fragments; adds nothing over Fragment.
 */
package mobile.techglobal.trackpro;

import androidx.fragment.app.Fragment;

public class FragmentBase extends Fragment {
}
