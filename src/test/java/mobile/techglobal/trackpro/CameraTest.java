/*
 * Robolectric tests for the camera features: the camera tab of the main pager, live video with one
 * window per channel, VideoComponent's play rules by model and window index, the dated image
 * gallery with its viewer, and segment playback. A @Before step sets up Picasso's provider and
 * logs in through TestSupport, keeping the returned application so tests can set CurrentItem or
 * AccessToken before they build a screen. Private fields of VideoComponent and of the image
 * adapter are read by reflection, so the tests can compare the exact stream URL and the flat media
 * list behind the gallery. Loading runs after setup, so many checks go through waitFor or idle the
 * main looper first.
 */
package mobile.techglobal.trackpro;

import static mobile.techglobal.trackpro.TestSupport.UIN_EXPIRED;
import static mobile.techglobal.trackpro.TestSupport.UIN_JIMI;
import static mobile.techglobal.trackpro.TestSupport.UIN_STREAMAX;
import static mobile.techglobal.trackpro.TestSupport.login;
import static mobile.techglobal.trackpro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GroupMediaInfo;
import mobile.techglobal.trackpro.models.MediaInfo;
import mobile.techglobal.trackpro.models.Product;
import mobile.techglobal.trackpro.models.VideoSegment;
import mobile.techglobal.trackpro.models.VideoSegmentGroup;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The logged-in application. Tests change its CurrentItem and AccessToken before building the
     * screens that read them.
     */
    private TrackProApplication _app;

    @Before
    public void logIn() throws Exception {
        // Sets up Picasso's content provider, which gives the library its context, before any
        // screen loads thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class);
        _app = login();
    }

    /**
     * Reads the private _url field by reflection. This is the stream address the component holds
     * after any rewrite made by play.
     */
    private static String url(VideoComponent video) throws Exception {
        Field url = VideoComponent.class.getDeclaredField("_url");
        url.setAccessible(true);
        return (String) url.get(video);
    }

    /**
     * The component is the first child of the video_container inside the window at the given index
     * of the holder.
     */
    private static VideoComponent video(ViewGroup holder, int index) {
        return (VideoComponent) ((ViewGroup) holder.getChildAt(index).findViewById(R.id.video_container)).getChildAt(0);
    }

    @Test
    public void theCameraTabListsLiveCamerasAndOpensLiveVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView cameras = main.findViewById(R.id.device_camera_lv);
        waitFor(() -> cameras.getAdapter() != null);
        // Exactly two cameras are expected, in the order UIN_JIMI and then UIN_STREAMAX.
        assertEquals(2, cameras.getAdapter().getCount());
        assertEquals(UIN_JIMI, ((Product) cameras.getAdapter().getItem(0)).gp_uin);
        assertEquals(UIN_STREAMAX, ((Product) cameras.getAdapter().getItem(1)).gp_uin);
        // A click on row 0 must set CurrentItem to that device's data item before the live screen
        // starts.
        cameras.performItemClick(null, 0, 0);
        assertEquals(_app.DataItems.get(UIN_JIMI), _app.CurrentItem);
        assertEquals(LiveVideoV2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveVideoShowsAWindowPerChannelAndAutoPlaysThroughTheDeviceCommand() throws Exception {
        _app.CurrentItem = _app.DataItems.get(UIN_JIMI);
        // Observer count on the current item before the screen exists. After destroy the count
        // must be back to this value, so the screen removes every observer it adds.
        int watchers = _app.CurrentItem.countObservers();
        ActivityController<LiveVideoV2Activity> screen = Robolectric.buildActivity(LiveVideoV2Activity.class).setup();
        LiveVideoV2Activity live = screen.get();
        LinearLayout holder = live.findViewById(R.id.video_windows_holder);
        // This device gets two windows, one per channel.
        waitFor(() -> holder.getChildCount() == 2);
        // Advances the main looper by half a second so that delayed start-up work can run before
        // playback is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> video(holder, 0).isPlaying() && video(holder, 1).isPlaying());
        // No toast means the auto-play request made through the device command reported no error.
        assertNull(ShadowToast.getLatestToast());
        // Both windows end with the channel-0 sub stream path of this device.
        assertTrue(url(video(holder, 0)).endsWith("/" + UIN_JIMI + "/0/sub"));
        assertTrue(url(video(holder, 1)).endsWith("/" + UIN_JIMI + "/0/sub"));

        // Full screen on the second window hides the first window and the map; a second tap brings
        // the first window back.
        holder.getChildAt(1).findViewWithTag("full_screen_btn").performClick();
        assertEquals(View.GONE, holder.getChildAt(0).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.mapViewHolder).getVisibility());
        holder.getChildAt(1).findViewWithTag("full_screen_btn").performClick();
        assertEquals(View.VISIBLE, holder.getChildAt(0).getVisibility());

        // Stopping window 0 ends its playback and shows its play button again.
        holder.getChildAt(0).findViewWithTag("stop_btn").performClick();
        assertTrue(!video(holder, 0).isPlaying());
        assertEquals(View.VISIBLE, holder.getChildAt(0).findViewWithTag("play_btn").getVisibility());

        live.findViewById(R.id.playback_btn).performClick();
        assertEquals(VideoPlaybackActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        live.findViewById(R.id.btn_view_images).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());

        // Takes the screen through pause, stop and destroy before comparing observer counts.
        screen.pause().stop().destroy();
        assertEquals(watchers, _app.CurrentItem.countObservers());
    }

    /**
     * Builds a standalone VideoComponent for a made-up device with the given model and uin. It
     * sets CurrentItem first so the component sees that device, passes the index to the
     * constructor and gives it the URL to play.
     */
    private VideoComponent component(MainActivity activity, String model, String uin, int index, String url) {
        DataItemViewModel item = new DataItemViewModel();
        item.Product = new Product();
        item.Product.gp_model = model;
        item.Product.gp_uin = uin;
        _app.CurrentItem = item;
        FrameLayout controls = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.video_items_container, null);
        VideoComponent video = new VideoComponent(activity, controls, null, null, index);
        video.setPlayUrl(url);
        return video;
    }

    @Test
    public void playGoesByTheCameraFamilyAndTheWindow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The VT-TC500 model starts playing straight away.
        VideoComponent streamax = component(activity, "VT-TC500", UIN_STREAMAX, 0, "rtmp://x/live/3/0/sub");
        streamax.play(false);
        assertTrue(streamax.isPlaying());

        VideoComponent second = component(activity, "VT-JC400", UIN_JIMI, 1, "rtmp://x/live/2/0/sub");
        // With true, window 1 rewrites the channel part of the URL from 0 to the window index, so
        // /2/0/sub becomes /2/1/sub.
        second.play(true);
        assertEquals("rtmp://x/live/2/1/sub", url(second));
        // Idling for 100 ms lets the delayed start run before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(second.isPlaying());
        assertNull(ShadowToast.getLatestToast());

        // Command text expected in the toast for each window index: OUT for window 0 and IN for
        // window 1.
        String[] commands = {"RTMP,ON,OUT", "RTMP,ON,IN"};
        for (int index = 0; index < 2; index++) {
            ShadowToast.reset();
            // The UIN_EXPIRED device's command is refused, and the refusal shows as a toast that
            // contains the command sent for that window.
            VideoComponent refused = component(activity, "VT-JC400", UIN_EXPIRED, index, "rtmp://x/live/4/1/sub");
            refused.play(false);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(commands[index]));
            // Even after the refusal the component plays, and the channel in its URL drops from 1
            // to 0 for both window indexes.
            assertTrue(refused.isPlaying());
            assertEquals("rtmp://x/live/4/0/sub", url(refused));
        }
    }

    @Test
    public void cameraImagesComeInDayGroupsAndOpenInTheViewer() throws Exception {
        _app.CurrentItem = _app.DataItems.get(UIN_JIMI);
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ListView files = screen.findViewById(R.id.cameraFilesLv);
        waitFor(() -> files.getAdapter() != null);
        CameraImageItemArrayAdapter adapter = (CameraImageItemArrayAdapter) files.getAdapter();
        // The default day gives one group of images.
        assertEquals(1, adapter.InfoMediaGroups.size());
        // _items is the flat media list behind the viewer. It is read by reflection to map a
        // thumbnail to its page in the pager.
        Field items = CameraImageItemArrayAdapter.class.getDeclaredField("_items");
        items.setAccessible(true);
        // Waits until both the first group and the flat _items list exist before any thumbnail is
        // touched.
        waitFor(() -> adapter.getItem(0) != null && readItems(items, adapter) != null);

        GridLayout grid = firstRow(files).findViewById(R.id.media_list);
        // Drawing row 0 again must not add the group's thumbnails a second time, so the fresh grid
        // has the same child count.
        assertEquals(grid.getChildCount(), drawnAgain(files).getChildCount());
        View thumbnail = grid.getChildAt(1);
        // Tapping thumbnail 1 opens a dialog whose content is a ViewPager. Its current page must
        // show the same file as the thumbnail's MediaInfo tag.
        thumbnail.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        ViewPager pages = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        List<MediaInfo> all = readItems(items, adapter);
        assertEquals(((MediaInfo) thumbnail.getTag()).FileName, all.get(pages.getCurrentItem()).FileName);

        // Picking yesterday in the date dialog and confirming makes the screen load that day into
        // a new adapter, whose first group must hold 8 images.
        screen.findViewById(R.id.open_time_picker_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the dialog posted before waiting for the adapter swap.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> files.getAdapter() != adapter);
        CameraImageItemArrayAdapter dayBefore = (CameraImageItemArrayAdapter) files.getAdapter();
        assertEquals(8, dayBefore.InfoMediaGroups.get(0).MediaInfos.size());
    }

    /** The adapters add each group once, to the row the list shows. */
    private static View firstRow(ListView list) {
        // Uses the row already laid out when the list has children, and otherwise asks the adapter
        // for position 0.
        return list.getChildCount() > 0 ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
    }

    private static GridLayout drawnAgain(ListView list) {
        // Asks the adapter for a fresh row 0 and returns its media grid, to compare it with the
        // row already shown.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.media_list);
    }

    @SuppressWarnings("unchecked")
    private static List<MediaInfo> readItems(Field items, CameraImageItemArrayAdapter adapter) {
        // Wraps the checked reflection error in an AssertionError, so the lambdas passed to
        // waitFor can call this without declaring exceptions.
        try {
            return (List<MediaInfo>) items.get(adapter);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Date at(int day, int hour) {
        // The deprecated Date constructor counts the year from 1900 and the month from zero, so
        // 126 and 11 give the same December as the alarm helper.
        return new Date(126, 11, day, hour, 0);
    }

    @Test
    public void imagesAndSegmentsOfTwoDaysMakeTwoGroups() throws Exception {
        CameraImageFragment2 images = new CameraImageFragment2();
        ArrayList<GroupMediaInfo> groups = new ArrayList<>();
        List<MediaInfo> infos = new ArrayList<>();
        // Day 16 at 9 and 6, then day 15 at 21, ordered newest first.
        for (Date time : new Date[]{at(16, 9), at(16, 6), at(15, 21)}) {
            MediaInfo info = new MediaInfo();
            info.Time = time;
            infos.add(info);
        }
        // BuildMediaInfoGroup fills the list passed in, one group per day. Two days give two
        // groups, and the first holds the two day-16 items.
        images.BuildMediaInfoGroup(infos, groups);
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).MediaInfos.size());

        List<VideoSegment> segments = new ArrayList<>();
        // These segments are out of order: day 16 at 9, then day 15, then day 16 at 10. Getting
        // two groups instead of three shows the grouping goes by day, not by runs of neighbouring
        // items.
        for (Date time : new Date[]{at(16, 9), at(15, 21), at(16, 10)}) {
            VideoSegment segment = new VideoSegment();
            segment.start = time;
            segments.add(segment);
        }
        ArrayList<VideoSegmentGroup> videoGroups = new CameraVideoFragment().createVideoSegmentGroups(segments);
        assertEquals(2, videoGroups.size());
        assertEquals(2, videoGroups.get(0).videoSegments.size());
    }

    @Test
    public void playbackListsTheHoursSegmentsAndPlaysOne() throws Exception {
        _app.CurrentItem = _app.DataItems.get(UIN_JIMI);
        VideoPlaybackActivity screen = Robolectric.buildActivity(VideoPlaybackActivity.class).setup().get();
        ListView files = screen.findViewById(R.id.cameraFilesLv);
        waitFor(() -> files.getAdapter() != null);
        // Takes segment 1 from the first row. Its VideoSegment tag supplies the channel and path
        // that the URL check uses.
        GridLayout grid = firstRow(files).findViewById(R.id.media_list);
        assertEquals(grid.getChildCount(), drawnAgain(files).getChildCount());
        View segment = grid.getChildAt(1);
        VideoSegment tapped = (VideoSegment) segment.getTag();
        segment.performClick();
        Intent[] play = new Intent[1];
        waitFor(() -> (play[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The playback URL is built from the uin, the segment's channel minus one and its path;
        // for example, channel 2 with path p gives /playback/<uin>/1/p.
        assertEquals("rtmp://localhost/playback/" + UIN_JIMI + "/" + (tapped.channel - 1) + "/" + tapped.path, play[0].getStringExtra("videoUrl"));

        // Starting the player with the same intent must create a VideoComponent that already plays
        // that URL in landscape.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play[0]).setup().get();
        VideoComponent video = (VideoComponent) ((ViewGroup) player.findViewById(R.id.playVideoViewLayout)).getChildAt(0);
        assertTrue(video.isPlaying());
        assertEquals(play[0].getStringExtra("videoUrl"), url(video));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // With an AccessToken of "expired" the second tap fails: an error toast appears, the
        // loading view is hidden again and no player starts.
        _app.AccessToken = "expired";
        segment.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Có lỗi xảy ra bạn vui lòng thử lại sau!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loadding).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
