/*
 * Builds the scrolling list of dated media thumbnails. getView turns the adapter's GroupMediaInfo
 * list into one header per group, each followed by a tile per MediaInfo, and places them all in a
 * single GridLayout. Subclasses supply the thumbnail URL through getThumbnailUri and handle taps
 * through onItemClicked, which receives the tapped tile; the tile's tag holds its MediaInfo.
 * CurrentGroupIndex and CurrentItemIndex persist between calls and record how far the grid has
 * been filled. MediaType 0 gives four columns of loaded thumbnails; any other value gives three
 * columns with play icons.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;
import mobile.techglobal.trackpro.models.Product;

/**
 * Adapter whose row holds one GridLayout that is filled in steps. Each getView call appends only
 * the groups and items after CurrentGroupIndex and CurrentItemIndex, so calling it again on the
 * same row does not add children twice. The first row holds every group: when the list asks for
 * it again with an empty grid, it is drawn from the start.
 */
public abstract class CameraFileItemArrayAdapterBase extends ArrayAdapter<GroupMediaInfo> {
    /**
     * Used to inflate rows. The constructor also casts it to BaseActivity and its application to
     * TrackProApplication, so any other activity or application type throws ClassCastException
     * there.
     */
    protected Activity context;
    int layoutId;
    protected BaseActivity _base = null;
    public ArrayList<GroupMediaInfo> InfoMediaGroups;
    protected TrackProApplication _app;
    /**
     * Index of the last item of group CurrentGroupIndex already placed in the grid, where -1 means
     * none. Both indices are reset when row 0 arrives with an empty grid.
     */
    public int CurrentItemIndex = -1;
    public int CurrentGroupIndex = -1;
    /**
     * Only 0 and 1 are tested. 0 gives four columns of Picasso thumbnails without a play icon, and
     * 1 gives three columns of black tiles with the time text and play icon. Any other value gets
     * three columns, thumbnails and the play icon.
     */
    public int MediaType = 0;

    public CameraFileItemArrayAdapterBase(Activity context, int resource, ArrayList<GroupMediaInfo> objects, int mediaType) {
        super(context, resource, objects);

        this.context = context;
        layoutId = resource;
        InfoMediaGroups = objects;
        _base = (BaseActivity) context;
        _app = (TrackProApplication) context.getApplication();
        MediaType = mediaType;
    }

    abstract protected String getThumbnailUri(TrackProApplication _app, Product product, MediaInfo item);

    /**
     * Receives the tapped tile; it does nothing here.
     */
    protected void onItemClicked(View view) {

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        // A row without the grid is inflated again, which covers rows whose empty grid was removed
        // at the end of an earlier call.
        if (null == row || row.findViewById(R.id.media_list) == null) {
            LayoutInflater inflater = this.context.getLayoutInflater();
            row = inflater.inflate(layoutId, null);
        }
        GridLayout gridLayout = (GridLayout) row.findViewById(R.id.media_list);
        // Row 0 with no children means a fresh row, so drawing restarts from the first group
        // instead of resuming.
        if (position == 0 && gridLayout.getChildCount() == 0) {
            CurrentGroupIndex = -1;
            CurrentItemIndex = -1;
        }

        if (gridLayout != null) {
            gridLayout.setColumnCount(MediaType == 0 ? 4 : 3);
        }

        Context context = this.getContext();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The tile width in pixels is divided as an integer before widening. For example, 1080 px
        // with three columns gives (1080 - 80) / 3 = 333, and the height is 333 * 3 / 4 = 249.75,
        // cast to 249 for Picasso.
        double width = (displaymetrics.widthPixels - 80) / (MediaType == 0 ? 4 : 3);
        double height = (3 * width) / 4;

        // Only groups and items not yet added to the grid are appended
        int groupStartIndex = CurrentGroupIndex > 0 ? CurrentGroupIndex : 0;
        // The loop restarts at the group where it stopped, since that group may have gained items;
        // an index of -1 maps to 0.
        for (int gi = groupStartIndex; gi < InfoMediaGroups.size(); gi++) {
            GroupMediaInfo group = InfoMediaGroups.get(gi);
            List<MediaInfo> mediaInfos = group.MediaInfos;
            // Headers go only to groups never reached before, because the group being resumed
            // already has its header.
            if (CurrentGroupIndex == -1 || gi > CurrentGroupIndex) {
                LayoutInflater inflater = LayoutInflater.from(context);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.media_group_header, null);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // The header spans every column and the full screen width, so it sits on its own
                // line above its tiles.
                params.columnSpec = GridLayout.spec(0, MediaType == 0 ? 4 : 3);
                params.setMargins(0, 28, 0, 4);
                params.width = displaymetrics.widthPixels;
                TextView dateTv = (TextView) layout.findViewById(R.id.image_date_tv);
                SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy");
                dateTv.setText(fm.format(group.Date));

                TextView tv = (TextView) layout.findViewById(R.id.time_selector_tv);
                tv.setVisibility(MediaType == 0 ? View.GONE : View.VISIBLE);

                final Calendar calendar = Calendar.getInstance();

                // The picker shows year, month, day and hour, and a chosen time is only written
                // into calendar.
                final TimePickerView timePickerView = new TimePickerBuilder(context, (date, v) -> {
                    calendar.setTime(date);
                })
                        .setCancelText("Hủy")
                        .setSubmitText("Chọn")
                        .setContentTextSize(16)
                        .setTitleSize(16)
                        .setTitleText("Chọn ngày và giờ")
                        .setSubmitColor(Color.BLUE)//Submit button color
                        .setCancelColor(Color.RED)//Cancel button color
                        .isCenterLabel(true) //Whether only center display selection
                        .setLineSpacingMultiplier(3.0f)
                        .setItemVisibleCount(6)
                        .setLabel(" ", " ", " ", " ", " ", " ")
                        .setType(new boolean[]{true, true, true, true, false, false})
                        .build();

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Each tap opens the picker at the current time, whatever was chosen
                            // last.
                            calendar.setTime(new Date());
                            timePickerView.setDate(calendar);
                            timePickerView.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                gridLayout.addView(layout, params);
            }

            // On entering a new group, items are counted from its start.
            if (gi > CurrentGroupIndex) {
                CurrentItemIndex = -1;
            }

            // Appends only the items after the last one placed. For example, CurrentItemIndex 4
            // with seven items adds indexes 5 and 6.
            for (int itemIndex = CurrentItemIndex + 1; itemIndex < mediaInfos.size(); itemIndex++) {
                MediaInfo info = mediaInfos.get(itemIndex);
                LayoutInflater inflater = LayoutInflater.from(context);
                FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.camera_thumbnail_item, null);
                ImageView iv = (ImageView) layout.findViewById(R.id.thumbnail_image_view);
                TextView tv = (TextView) layout.findViewById(R.id.time_tv);

                if (MediaType == 1) {
                    iv.setImageDrawable(context.getResources().getDrawable(R.drawable.black));
                    // A black tile is a third of the screen width less 30 dp. For example, 1080 px
                    // at density 3 gives (1080 - 90) / 3 = 330 px.
                    int w = (int) (displaymetrics.widthPixels - 30 * context.getResources().getDisplayMetrics().density);
                    iv.getLayoutParams().width = w / 3;
                    tv.setVisibility(View.VISIBLE);
                } else {
                    String url = getThumbnailUri(_app, _app.CurrentItem.Product, info);
                    Picasso.get()
                            .load(url)
                            .resize((int) width, (int) height)
                            .into(iv);
                    tv.setVisibility(View.GONE);
                }
                ImageView imageView = layout.findViewById(R.id.playImv);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(v);
                    }
                });
                if (MediaType == 0) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
                // The tag is how onItemClicked learns which MediaInfo was tapped.
                layout.setTag(info);
                gridLayout.addView(layout);
            }
            // Marks the group as fully placed, so a later call resumes after its last item.
            CurrentItemIndex = mediaInfos.size() - 1;
        }
        // The last group becomes the resume point, so a repeat call with unchanged data adds
        // neither a header nor tiles.
        CurrentGroupIndex = InfoMediaGroups.size() - 1;
        // An empty grid is taken out of the row, and the cast requires the row root to be a
        // LinearLayout.
        if (gridLayout != null && gridLayout.getChildCount() == 0) {
            ((LinearLayout) row).removeViewInLayout(gridLayout);
        }
        return row;
    }
}
