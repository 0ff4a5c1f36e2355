/*
 * Turns the list of day groups into one grid of tappable thumbnails, each opening a playback
 * stream. getView draws everything into the grid of the row it returns, and the two index fields
 * record which groups and segments are already drawn, so later calls add only what comes after
 * them. A tap on a thumbnail shows the fragment's loading overlay, asks the server on an IO thread
 * for a stream URL and, back on the main thread, starts PlayVideoActivity with it or shows an
 * error.
 */
package mobile.techglobal.trackpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.helpers.CammelCaseFieldNamingStrategy;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.helpers.WebClient;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoSegmentGroup;
import mobile.techglobal.trackpro.models.VideoStream;

public class CameraVideoItemArrayAdapter extends ArrayAdapter<VideoSegmentGroup> {
    Activity _context = null;
    CameraVideoFragment _fragment;
    ArrayList<VideoSegmentGroup> _videoSegmentGroups = null;
    TrackProApplication _app;
    int _layoutId;
    /**
     * The two index fields mark the last group and the last segment within it already added to a
     * grid; -1 means nothing drawn yet.
     */
    int _currentItemIndex = -1;
    int _currentGroupIndex = -1;

    public CameraVideoItemArrayAdapter(CameraVideoFragment fragment, Activity context, int resource, ArrayList<VideoSegmentGroup> videoSegmentGroups) {
        super(context, resource, videoSegmentGroups);
        _app = (TrackProApplication)context.getApplication();
        _context = context;
        _layoutId = resource;
        _videoSegmentGroups = videoSegmentGroups;
        _fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row whose grid was removed (see the end of getView) cannot hold tiles, so a
        // new row is inflated in that case.
        if (view == null || view.findViewById(R.id.media_list) == null) {
            LayoutInflater inflator = _context.getLayoutInflater();
            view = inflator.inflate(_layoutId, null);
        }

        GridLayout gridLayout = (GridLayout)view.findViewById(R.id.media_list);
        // The first row holds every group, so when it comes back with an empty grid it is drawn from the start.
        if (position == 0 && gridLayout.getChildCount() == 0) {
            _currentGroupIndex = -1;
            _currentItemIndex = -1;
        }
        gridLayout.setColumnCount(3);
        Context context = getContext();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Drawing resumes at the last drawn group. For groups of 3 and 2 segments, the first call
        // adds a header, 3 tiles, a header and 2 tiles, and leaves the indices at 1 and 1; a later
        // call starts at group 1, adds no header, and its inner loop starts at index 2, so nothing
        // more is added.
        int currentGroupIndex = _currentGroupIndex > 0  ? _currentGroupIndex : 0;

        for (int i = currentGroupIndex; i < _videoSegmentGroups.size(); i++) {
            VideoSegmentGroup group = _videoSegmentGroups.get(i);
            List<VideoSegment> videoSegments = group.videoSegments;

            // Headers are added for every group on a first pass, then only for groups past the
            // last one drawn, so a group already drawn does not get a second header.
            if(_currentGroupIndex == -1 || i > _currentGroupIndex) {
                LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.media_group_header_2, null);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.columnSpec = GridLayout.spec(0, 3);  // Header spans all three columns
                params.setMargins(0, 28, 0, 4);
                params.width = displayMetrics.widthPixels;
                TextView dateTv = (TextView) headerLayout.findViewById(R.id.image_date_tv);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH");
                dateTv.setText(sdf.format(group.date) + "h");
                gridLayout.addView(headerLayout, params);
            }

            // A group not yet drawn starts from its first segment; the resumed group keeps its
            // saved segment position.
            if(i > _currentGroupIndex)
                _currentItemIndex = - 1;

            for(int j = _currentItemIndex + 1 ; j < videoSegments.size(); j++ ) {
                final VideoSegment item = videoSegments.get(j);
                FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.camera_thumbnail_item_2, null);
                ImageView thumbnail = (ImageView) frameLayout.findViewById(R.id.thumbnail_image_view);
                TextView timeTv = (TextView) frameLayout.findViewById(R.id.time_tv);

                try{
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    timeTv.setText(timeFormat.format(item.start));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                TextView channelName = (TextView) frameLayout.findViewById(R.id.channel_tv);
                // Channel numbers are shown with a leading zero, so channel 1 reads as 01.
                channelName.setText("0" + item.channel);

                thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.black));
                // Three tiles share the screen width minus 30dp; at 1080px wide and density 3,
                // each is (1080 - 90) / 3 = 330px.
                thumbnail.getLayoutParams().width = (int) (displayMetrics.widthPixels - (30*context.getResources().getDisplayMetrics().density))/3;

                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _fragment.showLoading(true);

                        Observable.create(emitter -> {
                            VideoStream stream = new VideoStream();
                            try {
                                String serverAddr = _app.Settings.ServerAddress + ":7000";
                                // The server's channel index is one lower than the segment's, so
                                // segment channel 1 is requested as 0; device ID and file path
                                // come from the tapped segment.
                                String content = new WebClient(serverAddr).get(String.format("Jimi/V1/PlaybackV3?uin=%s&filename=%s&channel=%d", item.deviceID, item.path, item.channel - 1), _app.AccessToken );
                                Type type = new TypeToken<VideoStream>() {}.getType();
                                stream = new GsonBuilder()
                                        .setFieldNamingStrategy(new CammelCaseFieldNamingStrategy())
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                        .create().fromJson(content, type);
                                // A refused or empty answer leaves no stream to play.
                                if (stream == null || stream.mainStreamUrl == null)
                                    throw new IOException("No stream: " + content);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                emitter.onError(ex);
                                return;
                            }
                            // Only reached when the answer parsed and carries a main stream URL.
                            emitter.onNext(stream);
                        })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Object o) -> {
                                VideoStream stream = (VideoStream) o;

                                Intent intent = new Intent(_context, PlayVideoActivity.class);
                                // The player receives the main stream URL and a flag to open in
                                // landscape.
                                intent.putExtra("videoUrl", stream.mainStreamUrl);
                                intent.putExtra("landscape", true);
                                _context.startActivity(intent);
                                _fragment.showLoading(false);
                            }, error -> {
                                _fragment.showLoading(false);
                                Toast.makeText(_context, Constants.ErrorMessage, Toast.LENGTH_LONG).show();
                            });
                    }
                });
                frameLayout.setTag(item);
                gridLayout.addView(frameLayout);
            }

            // The group just finished is fully drawn, so a resume on it starts past its last
            // segment.
            _currentItemIndex = videoSegments.size() - 1;
        }

        // Records that every group passed in is drawn, which is what makes later getView calls add
        // nothing.
        _currentGroupIndex = _videoSegmentGroups.size() - 1;

        // A row that got no tiles, such as a fresh row for a later position, has its grid taken
        // out so it takes no space; the row root is cast to LinearLayout for this.
        if(gridLayout != null && gridLayout.getChildCount() == 0)
            ((LinearLayout) view).removeViewInLayout(gridLayout);

        return view;
    }

}
