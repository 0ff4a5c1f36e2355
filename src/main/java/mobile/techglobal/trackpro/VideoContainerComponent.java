/*
 * Builds and controls the live video windows of one vehicle. render inflates a window for each
 * channel that has a URL and stacks the windows with equal weight in the holder; each
 * VideoComponent gets a reference back to this container. playAll and stopAll act on every
 * rendered video, and setFullActiveVideo toggles one video to fill the area by hiding the other
 * windows and the views added through addOtherView.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobile.techglobal.trackpro.models.Product;

/**
 * The live video windows of a vehicle, one per channel, each with its controls.
 */
public class VideoContainerComponent {
    public int lastPlayChannel = -1;
    private final Context _context;
    private final LinearLayout _holder;
    private final int _channels;
    private final Product _product;
    private final List<String> _streamUrls;
    private final Runnable _hideLoading;
    private final Runnable _showLoading;
    /**
     * _videos and _windows are filled in step, so index i in one matches index i in the other.
     */
    private final List<VideoComponent> _videos = new ArrayList<>();
    private final List<View> _windows = new ArrayList<>();
    /**
     * Not cleared by render, so views added once stay managed across renders.
     */
    private final List<View> _otherViews = new ArrayList<>();
    private IVideoComponent _fullScreenVideo = null;

    public VideoContainerComponent(Context context, LinearLayout holder, int channels, Product product, List<String> streamUrls, Runnable hideLoading, Runnable showLoading) {
        _context = context;
        _holder = holder;
        _channels = channels;
        _product = product;
        _streamUrls = streamUrls;
        _hideLoading = hideLoading;
        _showLoading = showLoading;
    }

    /**
     * One window per channel that has a stream.
     */
    public void render() {
        _holder.removeAllViews();
        _videos.clear();
        _windows.clear();
        // For example, 4 channels with 2 URLs give 2 windows, CH1 and CH2.
        for (int i = 0; i < Math.min(_channels, _streamUrls.size()); i++) {
            FrameLayout window = (FrameLayout) LayoutInflater.from(_context).inflate(R.layout.video_items_container, _holder, false);
            ((TextView) window.findViewById(R.id.title_tv)).setText(_product.gp_name + " - CH" + (i + 1));
            VideoComponent video = new VideoComponent(_context, window, _hideLoading, _showLoading, i);
            video.setVideoContainerComponent(this);
            video.setPlayUrl(_streamUrls.get(i));
            ((FrameLayout) window.findViewById(R.id.video_container)).addView(video);
            // Height 0 with weight 1 splits the holder's height equally among the windows.
            _holder.addView(window, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            _videos.add(video);
            _windows.add(window);
        }
    }

    public void playAll() {
        for (VideoComponent video : _videos) video.play(false);
    }

    public void stopAll() {
        for (VideoComponent video : _videos) video.stop();
    }

    /**
     * Views hidden while a video fills the screen.
     */
    public void addOtherView(View view) {
        _otherViews.add(view);
    }

    /**
     * Shows the video alone; called again, shows everything back.
     */
    public void setFullActiveVideo(IVideoComponent video) {
        // Passing the same video again clears full screen; passing another video switches to it
        // directly.
        _fullScreenVideo = _fullScreenVideo == video ? null : video;
        for (int i = 0; i < _windows.size(); i++) {
            // With no full-screen video every window shows; otherwise only the matching one, which
            // relies on the two lists being aligned.
            _windows.get(i).setVisibility(_fullScreenVideo == null || _videos.get(i) == _fullScreenVideo ? View.VISIBLE : View.GONE);
        }
        for (View view : _otherViews) view.setVisibility(_fullScreenVideo == null ? View.VISIBLE : View.GONE);
    }
}
