/*
 * Loads the stored camera config, shows its two auto-play flags as switches and writes the whole
 * config back each time a switch changes. The config is a JSON string under Constants.configKey,
 * in preferences of the same name; a missing value starts from a fresh Config.
 */
package mobile.techglobal.trackpro;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.Config;

/**
 * Camera settings: auto-play for Jimi (TC400) and for Streamax / JT1078 (TC500) cameras, stored
 * as LiveVideoV2Activity reads them.
 */
public class ConfigActivity extends BaseActivity {
    /**
     * The same Gson settings are used to read and to write, so a round trip keeps field names and
     * date format unchanged.
     */
    private final Gson _gson = new GsonBuilder()
            .serializeNulls()
            .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_activity);

        SharedPreferences preferences = getSharedPreferences(Constants.configKey, MODE_PRIVATE);
        String data = preferences.getString(Constants.configKey, "");
        // An empty string means nothing was saved yet.
        Config config = data.isEmpty() ? new Config() : _gson.fromJson(data, Config.class);

        SwitchMaterial tc400 = findViewById(R.id.switch_tc400_auto_play);
        SwitchMaterial tc500 = findViewById(R.id.switch_tc500_auto_play);
        tc400.setChecked(config.Tc400AutoPlay);
        tc500.setChecked(config.Tc500AutoPlay);
        tc400.setOnCheckedChangeListener((button, checked) -> {
            config.Tc400AutoPlay = checked;
            // The full object is rewritten, so the other flag is kept; apply() stores it without
            // blocking the UI thread.
            preferences.edit().putString(Constants.configKey, _gson.toJson(config)).apply();
        });
        tc500.setOnCheckedChangeListener((button, checked) -> {
            config.Tc500AutoPlay = checked;
            preferences.edit().putString(Constants.configKey, _gson.toJson(config)).apply();
        });
        findViewById(R.id.btn_back_page).setOnClickListener(v -> onBackPressed());
    }
}
