/*
 * Lets the signed-in user request an extension for trackers whose service ends within 15 days or
 * has already ended. onCreate builds that list from the application's Products and lets the user
 * pick entries in a multi-choice dialog, showing each pick as a small labelled box. The submit
 * button checks the picks, email, phone and unit fields, then posts a form-encoded request with
 * the access token on the io scheduler. The JSON reply is parsed into an ActionResult; success
 * shows the server message and opens MainActivity. The dialog and the submit handler share
 * captured locals: the names array, the checked-state array and the list of chosen uins, all
 * indexed by the map's insertion order.
 */
package mobile.techglobal.trackpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import mobile.techglobal.trackpro.configuration.Settings;
import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.Product;

import org.jsoup.helper.StringUtil;

public class DeviceExtensionActivity  extends BaseActivity {

    private TrackProApplication _app;
    private EditText _userNameEdt;
    private EditText _phoneNumberEdt;
    private EditText _emailEdt;
    private EditText _noteEdt;
    private EditText _personalUnitEdt;
    private LinearLayout _selectedPlateNumberLy;
    private String _url;
    private TextView _emailErrorTv;
    private TextView _plateNumberErrorTv;
    private TextView _phoneNumberErrorTv;
    private TextView _personalUnitErrorTv;
    private ImageView _appLogoImg;
    private FrameLayout _loadingLy;

    /**
     * Kept in a field so that lambdas and anonymous listeners can reach the activity as a Context,
     * where "this" would mean the listener.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_extension);
        _app = (TrackProApplication) getApplication();


        _appLogoImg = findViewById(R.id.app_logo_img);

        _selectedPlateNumberLy = findViewById(R.id.selected_plate_number_ly);
        _plateNumberErrorTv = findViewById(R.id.plate_number_error_tv);
        _personalUnitEdt = findViewById(R.id.personal_unit_edt);
        _personalUnitErrorTv = findViewById(R.id.personal_unit_error_tv);
        _userNameEdt = findViewById(R.id.user_name_edt);
        _noteEdt = findViewById(R.id.note_edt);
        _emailEdt = findViewById(R.id.email_edt);
        _emailErrorTv = findViewById(R.id.email_error_tv);
        _phoneNumberEdt = findViewById(R.id.phone_number_edt);
        _phoneNumberErrorTv = findViewById(R.id.phone_number_error_tv);
        _loadingLy = findViewById(R.id.loading_ly);

        ImageView loadingImage  = findViewById(R.id.loadding_image);
        // Spins the loading image once per second, forever, around its own centre at constant
        // speed. The overlay that holds it is only made visible while a request runs.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotateAnimation);



        // Insertion order is what keeps position i in the names array aligned with position i of
        // keySet(). A repeated uin replaces the earlier name but keeps its original position.
        LinkedHashMap<String, String> expProductMap = new LinkedHashMap<>();
        SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Products expiring within the next 15 days (or already expired)
        for (Product product: _app.Products) {
            try {
                Calendar endDate = Calendar.getInstance();
                // A product whose end date cannot be parsed throws here and is left off the list.
                endDate.setTime(oldFormat.parse(product.gp_enddate));

                Calendar today = Calendar.getInstance();
                today.setTime(new Date());

                // The cutoff is now plus 15 days, and a product is listed when its end is strictly
                // before it. An end 10 days away is listed, one 20 days away is not.
                today.add(Calendar.DAY_OF_MONTH, 15);

                if (endDate.before(today)) {
                    expProductMap.put(product.gp_uin, product.gp_name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String[] items = expProductMap.values().toArray(new String[0]);
        // Created once and reused by every dialog opened from this screen, so earlier checks show
        // up again when the dialog reopens.
        boolean[] selected = new boolean[items.length];
        ArrayList<String> selectedUins = new ArrayList<>();

        _selectedPlateNumberLy.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Chọn xe")
                    .setMultiChoiceItems(items, selected, (dialog, index, isChecked) -> {
                        selected[index] = isChecked;
                    })
                    .setPositiveButton("Đồng ý", (dialog, which) -> {
                        // The boxes and selectedUins are rebuilt from scratch on each confirm, so
                        // the views always match the checked array.
                        _selectedPlateNumberLy.removeAllViews();
                        selectedUins.clear();
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                selectedUins.add(expProductMap.keySet().toArray(new String[0])[i]);
                                RelativeLayout parent = new RelativeLayout(context);
                                // Sizes and margins here are raw pixels, because LayoutParams
                                // takes pixel values.
                                RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 72);
                                parentParams.setMargins(0,6,16,0);
                                parent.setLayoutParams(parentParams);
                                parent.setBackgroundColor(Color.parseColor("#F5F5F6"));

                                TextView plateNumberTv = new TextView(context);
                                // The tag carries the uin behind the displayed name.
                                plateNumberTv.setTag(expProductMap.keySet().toArray(new String[0])[i]);
                                plateNumberTv.setText(expProductMap.values().toArray(new String[0])[i]);
                                plateNumberTv.setTextSize(12);
                                plateNumberTv.setTextColor(Color.DKGRAY);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                params.setMargins(8, 0,8, 0);
                                plateNumberTv.setLayoutParams(params);
                                parent.addView(plateNumberTv);
                                _selectedPlateNumberLy.addView(parent);
                            }
                        }
                        // Only the positive button updates selectedUins. Checks toggled in a
                        // dismissed dialog stay in selected until the next confirm copies them.
                        _plateNumberErrorTv.setVisibility(selectedUins.size() == 0 ? View.VISIBLE : View.GONE);
                    });
            builder.show();
        });

        // The account is the current user's id and the field is disabled, so what is sent as
        // account always comes from the session.
        _userNameEdt.setText(this._app.CurrentUser.gu_userid);
        _userNameEdt.setEnabled(false);

        try {
            Resources res = getResources();
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws, which leads
            // to the built-in icon below.
            Drawable drawable = res.getDrawable( res.getIdentifier(Settings.AppLogo, "drawable",  getPackageName()) );

            _appLogoImg.setImageDrawable (drawable);
        } catch (Exception e) {
            _appLogoImg.setImageResource(R.drawable.t_track_pro_icon_1);
        }

        findViewById(R.id.ac_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.ac_creation_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four error labels are updated before the early return, so every invalid
                // field is marked at once rather than one per tap.
                _plateNumberErrorTv.setVisibility(selectedUins.size() == 0 ? View.VISIBLE : View.GONE);
                _emailErrorTv.setVisibility(!isValidEmail(_emailEdt.getText().toString()) ? View.VISIBLE : View.GONE);
                _phoneNumberErrorTv.setVisibility(!isValidVietnamPhoneNumber(_phoneNumberEdt.getText().toString()) ? View.VISIBLE : View.GONE);
                _personalUnitErrorTv.setVisibility(StringUtil.isBlank(_personalUnitEdt.getText().toString()) ? View.VISIBLE : View.GONE);

                if (selectedUins.size() == 0 || !isValidEmail(_emailEdt.getText().toString())
                        || !isValidVietnamPhoneNumber(_phoneNumberEdt.getText().toString()) ||
                        StringUtil.isBlank(_personalUnitEdt.getText().toString())) {
                    return;
                }

                // Picks are sent as one comma-joined value, e.g. uins "A" and "B" become "A,B",
                // which URLEncoder then sends as "A%2CB".
                String uins = String.join(",", selectedUins);
                String company = _personalUnitEdt.getText().toString();
                String phone = _phoneNumberEdt.getText().toString();
                String email = _emailEdt.getText().toString();
                String account = _userNameEdt.getText().toString();
                String note = _noteEdt.getText().toString();

                // The overlay is hidden again in the subscriber, which always receives exactly one
                // result.
                _loadingLy.setVisibility(View.VISIBLE);


                Observable.create(emitter -> {
                    // Any exception, including a network or parse failure, or a null parse leaves
                    // result null. It is then replaced by a failure result, so the main thread is
                    // never left waiting with the overlay shown.
                    ActionResult result = null;
                    try {
                        WebClient webClient = new WebClient(_app.Settings.ServerAddress);
                        // Each value is form-encoded, so '&', '=', '+' and accents arrive as typed.
                        String utf8 = StandardCharsets.UTF_8.name();
                        String jsonString = webClient.post("/ApiV1/Home/CreateExtendRequest", String.format("uins=%s&company=%s&phone=%s&email=%s&account=%s&note=%s&url=%s",
                                URLEncoder.encode(uins, utf8), URLEncoder.encode(company, utf8), URLEncoder.encode(phone, utf8), URLEncoder.encode(email, utf8),
                                URLEncoder.encode(account, utf8), URLEncoder.encode(note, utf8), URLEncoder.encode(_app.Settings.ServerAddress, utf8)), _app.AccessToken);

                        java.lang.reflect.Type type = new TypeToken<ActionResult>(){}.getType();
                        // The reply is parsed with the app's camel-case field naming and the same
                        // date pattern used elsewhere for server dates.
                        Gson gson = new GsonBuilder().setFieldNamingStrategy(new CammelCaseFieldNamingStrategy()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                        result = gson.fromJson(jsonString, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result == null) {
                        result = new ActionResult();
                        result.IsSuccess = false;
                    }
                    emitter.onNext(result);
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Object data) -> {
                            _loadingLy.setVisibility(View.GONE);
                            ActionResult actionResult = (ActionResult) data;
                            // Only a success leaves for MainActivity. A refusal shows the server's
                            // message and a failed request the common error, and the form stays.
                            if (actionResult != null && actionResult.IsSuccess) {
                                Toast.makeText(context, actionResult.Message, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, actionResult.Message != null ? actionResult.Message : Constants.ErrorMessage, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // MainActivity is started on top; this activity is not finished here.
                            Intent mainActivity = new Intent(DeviceExtensionActivity.this,MainActivity.class);
                            startActivity(mainActivity);
                        });
            }
        });
    }


    public boolean isValidEmail(String email) {
        // The whole string must match the platform email pattern; null is rejected.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isValidVietnamPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        // Accepts a leading +84 or 0, then a two-digit prefix from the listed ranges, then exactly
        // seven digits. "0981234567" passes as 0, 98 and 1234567, and so does "+84981234567".
        // "0212345678" fails because 21 is not a listed prefix. Spaces or dashes make any number
        // fail.
        String regex = "^(\\+84|0)(3[2-9]|5[6-9]|7[0-9]|8[1-9]|9[0-9])[0-9]{7}$";
        return phoneNumber.matches(regex);
    }
}
