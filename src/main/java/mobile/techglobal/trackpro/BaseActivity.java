package mobile.techglobal.trackpro;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * The string resource of the given name.
     */
    public String getString(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
