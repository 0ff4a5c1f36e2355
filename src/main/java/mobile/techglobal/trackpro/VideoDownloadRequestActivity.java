/*
 * Builds and sends a request for a video download task for one tracked device. onCreate seeds a
 * VideoDownloadRequestItem from the uin passed in the intent. It then wires date, start time, end
 * time, channel and device pickers, whose listeners each overwrite fields of that one shared item.
 * The save button moves both times onto the chosen day, posts the item as form fields on an IO
 * thread and parses the reply as an ActionResult; back on the main thread it either shows a toast
 * or leaves the screen. Device choices come from the application's product list, minus products
 * without data or with an expired tracker.
 */
package mobile.techglobal.trackpro;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.ActionResult;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.VideoDownloadRequestItem;

public class VideoDownloadRequestActivity extends BaseActivity {

    private TrackProApplication _app = null;
    /**
     * The single request this screen edits: every picker and list listener writes into it, and the
     * save handler reads it as it stands when the button is tapped.
     */
    private VideoDownloadRequestItem requestItem;
    private String _uin = null;
    /**
     * Products offered in the device list: a filtered copy of _app.Products that also backs the
     * adapter, so a tapped list position indexes it directly.
     */
    private ArrayList<Product> _products;
    private FrameLayout _searchProductLy;
    private ListView _searchProductLv = null;
    private Button _closeSearchBtn;
    /**
     * When this list is non-empty, the device list's tapped position is looked up here instead of
     * in _products.
     */
    private ArrayList<Product> _ps = new ArrayList<>();
    private FrameLayout _deviceSelectOpenBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_download_request);

        _app = (TrackProApplication) getApplication();
        requestItem = new VideoDownloadRequestItem();

        Bundle extras = getIntent().getExtras();
        // The intent must carry a "uin" extra, and _app.DataItems must hold an entry with a
        // Product for it, or the lookup below fails before the screen is wired.
        _uin = (String) extras.get("uin");
        Product product = _app.DataItems.get(_uin).Product;
        requestItem.uin = _uin;
        requestItem.plateNumber = product.gp_name;
        requestItem.channels = "1";
        // Later code reads only the day of this date (year, month, day of month); it is the day
        // onto which both times are placed.
        requestItem.date = new Date();

        ((TextView) this.findViewById(R.id.device_name_tv)).setText(product.gp_name);

        this.findViewById(R.id.btn_back_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The task name is generated once here, and again whenever another device is picked from
        // the list.
        var taskName = this.GenerateTaskName(product.gp_name);
        requestItem.videoName = taskName;
        ((TextView) this.findViewById(R.id.video_name_tv)).setText(taskName);


        var startTimeTv = ((TextView) this.findViewById(R.id.start_time_tv));
        @SuppressLint("SimpleDateFormat")
        var startTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The label starts at the current time, as requestItem.startTime does until the picker sets it.
        startTimeTv.setText(startTimeFormat.format(new Date()));
        // This picker shows only hours, minutes and seconds (see setType), so only the time of day
        // is taken from the picked value and put on the day in requestItem.date; picking 14:30:05
        // stores 14:30:05 on the currently chosen day.
        var startTimePv = new TimePickerBuilder(this, (date, v) -> {
            var d = requestItem.date;
            requestItem.startTime = new Date(d.getYear(), d.getMonth(), d.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
            startTimeTv.setText(startTimeFormat.format(date));

        }).setCancelText(getString("common_cancel_2"))//取消按钮文字
                .setSubmitText(getString("common_select_2"))//确认按钮文字
                .setContentTextSize(16)//滚轮文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleText(getString("history_time_selecter"))//标题文字
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.RED)//取消按钮文字颜色
                .isCenterLabel(true)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLineSpacingMultiplier(3f)
                .setItemVisibleCount(6)
                .setLabel(" ", " ", " ", " ", " ", " ")//设置空字符串以隐藏单位提示   hide label
                .setType(new boolean[]{false, false, false, true, true, true})// 设置显示年月日时分秒
                .build();

        // Positions the picker at the stored start time before showing it; any exception is
        // printed instead of ending the activity.
        this.findViewById(R.id.start_time_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    var cal = Calendar.getInstance();
                    cal.setTime(requestItem.startTime);
                    startTimePv.setDate(cal);
                    startTimePv.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        var endTimeTv = ((TextView) this.findViewById(R.id.end_time_tv));
        @SuppressLint("SimpleDateFormat")
        var endTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The label starts at the current time, as requestItem.endTime does until the picker sets it.
        endTimeTv.setText(endTimeFormat.format(new Date()));
        // Same scheme as the start picker: the picked hours, minutes and seconds are put on the
        // day in requestItem.date and stored as endTime.
        var endTimePv = new TimePickerBuilder(this, (date, v) -> {
            var d = requestItem.date;
            requestItem.endTime = new Date(d.getYear(), d.getMonth(), d.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
            endTimeTv.setText(endTimeFormat.format(date));

        }).setCancelText(getString("common_cancel_2"))//取消按钮文字
                .setSubmitText(getString("common_select_2"))//确认按钮文字
                .setContentTextSize(16)//滚轮文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleText(getString("history_time_selecter"))//标题文字
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.RED)//取消按钮文字颜色
                .isCenterLabel(true)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLineSpacingMultiplier(3f)
                .setItemVisibleCount(6)
                .setLabel(" ", " ", " ", " ", " ", " ")//设置空字符串以隐藏单位提示   hide label
                .setType(new boolean[]{false, false, false, true, true, true})// 设置显示年月日时分秒
                .build();

        // Positions the picker at the stored end time before showing it.
        this.findViewById(R.id.end_time_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    var cal = Calendar.getInstance();
                    cal.setTime(requestItem.endTime);
                    endTimePv.setDate(cal);
                    endTimePv.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        var dateTv = ((TextView) this.findViewById(R.id.date_tv));
        @SuppressLint("SimpleDateFormat")
        var dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateTv.setText(dateFormat.format(new Date()));
        // Date-only picker: the picked value replaces requestItem.date as a whole, but the stored
        // start and end times are not moved to the new day here, which is why the save handler
        // rebuilds them.
        var datePv = new TimePickerBuilder(this, (date, v) -> {
            requestItem.date = date;
            dateTv.setText(dateFormat.format(date));
        }).setCancelText(getString("common_cancel_2"))//取消按钮文字
                .setSubmitText(getString("common_select_2"))//确认按钮文字
                .setContentTextSize(16)//滚轮文字大小
                .setTitleSize(16)//标题文字大小
                .setTitleText(getString("history_time_selecter"))//标题文字
                .setSubmitColor(Color.BLUE)//确定按钮文字颜色
                .setCancelColor(Color.RED)//取消按钮文字颜色
                .isCenterLabel(true)//是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setLineSpacingMultiplier(3f)
                .setItemVisibleCount(6)
                .setLabel(" ", " ", " ", " ", " ", " ")//设置空字符串以隐藏单位提示   hide label
                .setType(new boolean[]{true, true, true, false, false, false})// 设置显示年月日时分秒
                .build();

        this.findViewById(R.id.date_pv_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    var cal = Calendar.getInstance();
                    cal.setTime(requestItem.date);
                    datePv.setDate(cal);
                    datePv.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        SwitchMaterial channelSwitch = this.findViewById(R.id.channels_switch);
        channelSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Checked means "1" and unchecked means "2"; the switch text shows the value that will
            // be sent.
            var channels = isChecked ? "1" : "2";
            requestItem.channels = channels;
            compoundButton.setText(channels);
        });


        _deviceSelectOpenBtn = (FrameLayout) this.findViewById(R.id.device_select_open_btn);

        _searchProductLy = (FrameLayout) this.findViewById(R.id.search_product_ly);
        _searchProductLv = (ListView) this.findViewById(R.id.lv_search_product);
        _closeSearchBtn = (Button) this.findViewById(R.id.btn_close_search);

        // drop products without data or with an expired tracker
        _products = new ArrayList<>(_app.Products);
        // A copy, so these removals leave _app.Products whole. After a removal, i is stepped back
        // so the element that shifted into slot i is checked too.
        for (int i = 0; i < _products.size(); i++) {
            // Because && binds tighter than ||, this reads as "entry present and tracker expired,
            // or entry absent". When the entry is absent the first get returns null, the && stops
            // there, and Tracker is never read.
            if (_app.DataItems.get(_products.get(i).gp_uin) != null && _app.DataItems.get(_products.get(i).gp_uin).Tracker.Expired || _app.DataItems.get(_products.get(i).gp_uin) == null) {
                _products.remove(_products.get(i));
                i--;
            }
        }

        ArrayAdapter<Product> adapter = new MyArrayAdapterSearchProduct(this, R.layout.custom_item_product_layout, _products);
        _searchProductLv.setAdapter(adapter);

        // The device list lives in an overlay; this button shows it, and a pick or the close
        // button hides it again.
        _deviceSelectOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _searchProductLy.setVisibility(View.VISIBLE);
            }
        });

        _searchProductLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A pick changes the uin, the plate number and the task name together, and both
                // labels are refreshed to match.
                Product product = _ps.size() > 0 ? _ps.get(i) : _products.get(i);
                requestItem.uin = product.gp_uin;
                requestItem.plateNumber = product.gp_name;
                var taskName = GenerateTaskName(product.gp_name);
                requestItem.videoName = taskName;
                ((TextView) findViewById(R.id.device_name_tv)).setText(product.gp_name);
                ((TextView) findViewById(R.id.video_name_tv)).setText(taskName);
                _searchProductLy.setVisibility(View.GONE);
            }
        });

        _closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _searchProductLy.setVisibility(View.GONE);
            }
        });


        this.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A date picked after the times was never applied to them, so both are rebuilt on
                // requestItem.date here. For example, times 08:00:00 and 08:15:00 chosen before
                // another day was picked are moved to that day before sending.
                var forDate = requestItem.date;
                requestItem.startTime = new Date(forDate.getYear(), forDate.getMonth(), forDate.getDate(), requestItem.startTime.getHours(), requestItem.startTime.getMinutes(), requestItem.startTime.getSeconds());
                requestItem.endTime = new Date(forDate.getYear(), forDate.getMonth(), forDate.getDate(), requestItem.endTime.getHours(), requestItem.endTime.getMinutes(), requestItem.endTime.getSeconds());

                // subscribeOn runs the network call and JSON parsing on an IO thread, and
                // observeOn brings the result back to the main thread, where the toasts and
                // onBackPressed run.
                Observable.create(emitter -> {
                    ActionResult result = null;
                    try {
                        WebClient client = new WebClient(_app.Settings.ServerAddress);

                        String path = "/ApiV1/Home/CreateDownloadTask";
                        @SuppressLint("SimpleDateFormat")
                        var df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The body is key=value pairs joined by &, with both times written as
                        // yyyy-MM-dd HH:mm:ss in the device's default time zone.
                        String postRequest = String.format("name=%s&channels=%s&uin=%s&from=%s&to=%s",
                                requestItem.videoName,
                                requestItem.channels,
                                requestItem.uin,
                                df.format(requestItem.startTime),
                                df.format(requestItem.endTime)
                        );

                        String resp = client.post(path, postRequest, _app.AccessToken);

                        Type resultType = new TypeToken<ActionResult>() {
                        }.getType();
                        // The reply is mapped onto ActionResult through the project's field naming
                        // strategy, with any dates in it expected as yyyy-MM-dd'T'HH:mm:ss.
                        Gson gson = new GsonBuilder()
                                .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                .create();
                        result = gson.fromJson(resp, resultType);

                    } catch (Exception ignored) {
                    }

                    // RxJava refuses null, so the result goes as an Optional: empty when the request
                    // or the parsing failed.
                    emitter.onNext(Optional.ofNullable(result));


                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> {
                            // Observable.create is untyped here, so the item arrives as Object and
                            // is cast back to the Optional emitted above.
                            var res = ((Optional<ActionResult>) o).orElse(null);
                            // An empty Optional means the call or the parsing failed, so a generic
                            // error message is shown and the screen stays open for another try.
                            if (res == null) {

                                Toast.makeText(getApplication().getApplicationContext(), Constants.ErrorMessage, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The server answered but did not accept the task; its own Message is
                            // shown and the screen stays open.
                            if (!res.IsSuccess) {
                                Toast.makeText(getApplication().getApplicationContext(), res.Message, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Only a successful result closes the screen.
                            VideoDownloadRequestActivity.this.onBackPressed();
                        });
            }
        });
    }

    /**
     * Builds the name from the current clock as "task_" followed by the day of the month and the
     * time; at 14:30:05 on the 9th of a month it returns task_09_143005.
     */
    private String GenerateTaskName(String plateNumber) {

        @SuppressLint("SimpleDateFormat")
        var df = new SimpleDateFormat("dd_HHmmss", Locale.getDefault());

        return String.format("%s_%s", "task", df.format(new Date()));
    }
}
