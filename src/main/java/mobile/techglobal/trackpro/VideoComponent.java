/*
 * Plays one camera stream inside a custom frame layout, using a NodePlayer that is rebuilt for
 * each playback and attached to an inner full-size frame. Buttons found by tag in a
 * caller-supplied control layout drive stop, play, mute and full screen. Starting and stopping
 * playback also switches which of those overlays are visible. For some device models, play first
 * sends an "RTMP,ON" command on an IO thread and starts the stream afterwards on the main thread.
 * Buffering and playing callbacks report progress to the owner, and a once-a-second main-thread
 * loop reports playing while a player exists.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.nodemedia.NodePlayer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;

import mobile.techglobal.trackpro.business.StreamaxPingTask;
import mobile.techglobal.trackpro.helpers.CommandInterfaceHelper;
import mobile.techglobal.trackpro.helpers.CommonHelper;
import mobile.techglobal.trackpro.helpers.Constants;
import mobile.techglobal.trackpro.models.ActionResult;

public class VideoComponent extends FrameLayout implements IVideoComponent {
    private static String TAG = "VideoItem";
    private Context mContext;
    private FrameLayout videoView;
    private VideoContainerComponent _videoContainerComponent;
    /**
     * Channel index: 0 maps to the "OUT" command channel and the "/0/" URL segment, and any other
     * value maps to "IN". The second constructor leaves it at 0.
     */
    private int _index = 0;
    private boolean mIsActive = false;
    private String _url = "";
    /**
     * Survives player rebuilds, because createPlayerWithUrl reapplies it to each new player.
     */
    private boolean isMuted = false;
    /**
     * Null when nothing is playing. Each playStream replaces it and releasePlayer clears it, and
     * the monitoring loop stops once it is null.
     */
    private NodePlayer nodePlayer;
    private FrameLayout _controlLayout;
    private Runnable _onPlaying = null;
    private Runnable _onBuffering = null;
    private Runnable _startPlaying = null;
    Timer _pingTimer = new Timer();
    /**
     * Lets the anonymous listeners pass this view, since inside them "this" is the listener.
     */
    private VideoComponent _self = this;
    StreamaxPingTask _pingTask;
    /**
     * Has no start-playing callback, so the play button falls back to play(false).
     */
    public VideoComponent(Context context, FrameLayout controlLayout, Runnable onPlaying, Runnable onBuffering, int index) {
        super(context);
        mContext = context;
        _index = index;
        _controlLayout = controlLayout;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;
        initVideoView();
        setupEvents();
    }
    /**
     * The index stays 0, so play treats this view as channel 0, the "OUT" channel.
     */
    public VideoComponent(Context context, FrameLayout controlLayout, Runnable onPlaying, Runnable onBuffering, Runnable startPlaying) {
        super(context);
        mContext = context;
        _controlLayout = controlLayout;
        _onPlaying = onPlaying;
        _onBuffering = onBuffering;
        _startPlaying = startPlaying;
        initVideoView();
        setupEvents();
    }
    @Override
    public void setVideoContainerComponent(VideoContainerComponent component){
        _videoContainerComponent = component;
    }
    @Override
    public int getIndex(){
        return _index;
    }
    private void initVideoView() {
        videoView = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoView.setLayoutParams(params);
        addView(videoView);
    }
    /**
     * Without a control layout no buttons are wired. When one is given, all five tagged views must
     * be in it, because findViewWithTag returns null for a missing tag and the following calls
     * would throw NullPointerException.
     */
    private void setupEvents(){
        if(_controlLayout == null) return;
        TrackProApplication application = (TrackProApplication) mContext.getApplicationContext();
        View controlLayout = _controlLayout.findViewWithTag("control_layout");
        View stopBtn =  _controlLayout.findViewWithTag("stop_btn");
        View playBtn = _controlLayout.findViewWithTag("play_btn");
        View muteBtn = _controlLayout.findViewWithTag("mute_btn");
        View fullScreenBtn = _controlLayout.findViewWithTag("full_screen_btn");
        // Controls stay hidden until playStream shows them.
        controlLayout.setVisibility(INVISIBLE);
        stopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { if(isPlaying()) { stop(); } }
        });
        playBtn.findViewWithTag("play_btn").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running stream is stopped first so playback restarts on a fresh player. The
                // button then hides itself until stop shows it again.
                if (isPlaying()) {
                    stop();
                }
                _controlLayout.findViewWithTag("play_btn").setVisibility(GONE);
                if(_startPlaying != null) {
                    _startPlaying.run();
                } else {
                    play(false);
                }
            }
        });
        muteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        fullScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no container has been set, the button does nothing.
                if(_videoContainerComponent != null){
                    _videoContainerComponent.setFullActiveVideo(_self);
                }
            }
        });
    }
    @Override
    protected void onDetachedFromWindow() {
        // The ping timer's thread ends with the view.
        _pingTimer.cancel();
        super.onDetachedFromWindow();
    }
    public void onPlaying(){
        if(_onPlaying != null){
            _onPlaying.run();
        }
    }
    /**
     * Plays the given URL straight away, skipping the model check and device command that play
     * performs.
     */
    public void playUrl(String url){
        _url = url;
        if(_onBuffering != null){
            _onBuffering.run();
        }
        playStream();
    }
    @Override
    public void play(boolean toOther){
        if(_onBuffering != null){
            _onBuffering.run();
        }
        // Mute is flipped on the current player before it is rebuilt. With no player, toggleMute
        // does nothing; otherwise the new state carries over through createPlayerWithUrl.
        if(toOther){
            toggleMute();
        }
        TrackProApplication application = (TrackProApplication)mContext.getApplicationContext();
        String modelName = CommonHelper.getCamModel(application.CurrentItem.Product.gp_model);
        // Only Jimi or Streamax models with URLs not ending in mp4 or m3u8 take this branch. Every
        // other case goes straight to playStream.
        if((Constants.JimiModels.contains(modelName) || Constants.StreamaxModels.contains(modelName)) && !_url.endsWith("mp4") && !_url.endsWith("m3u8")
        ) {
            if(Constants.StreamaxModels.contains(modelName)){
                playStream();
            } else {
                // Other devices are told to start streaming the channel before playback begins
                String channel = _index == 0 ? "OUT" : "IN";
                String command = "RTMP,ON," + (toOther ? "INOUT" : channel);
                // With toOther, channel 1 sends no command. It moves its URL from the /0/ segment
                // to the /1/ segment and starts 100 ms later.
                if (toOther && _index == 1) {
                    _url = _url.replace("/0/", "/1/");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playStream();
                        }
                    }, 100);
                } else {
                    // In the remaining cases the URL points at the /0/ segment, so ".../1/..."
                    // becomes ".../0/...".
                    _url = _url.replace("/1/", "/0/");
                    // A command is sent only without toOther, or for index 0 or below; with
                    // toOther, index 0 sends INOUT.
                    if (!toOther || _index <= 0) {
                        try {
                            // The blocking sendCommand runs here, on the IO thread chosen by
                            // subscribeOn below. Its single result is then emitted and the stream
                            // completes.
                            Observable<ActionResult> observable =  Observable.create(new ObservableOnSubscribe<ActionResult>() {
                                @Override
                                public void subscribe(ObservableEmitter<ActionResult> subscriber) throws Exception {
                                    TrackProApplication application = (TrackProApplication) mContext.getApplicationContext();
                                    ActionResult result = CommandInterfaceHelper.sendCommand(application, command);
                                    subscriber.onNext(result);
                                    subscriber.onComplete();
                                }
                            });
                            DisposableObserver<ActionResult> disposableObserver = new DisposableObserver<ActionResult>() {
                                @Override
                                public void onNext(ActionResult actionResult) {
                                    // On failure the message is shown, the playing callback runs,
                                    // and the stream is started anyway.
                                    if (!actionResult.IsSuccess) {
                                        Toast.makeText(mContext.getApplicationContext(), actionResult.Message, Toast.LENGTH_LONG).show();
                                        onPlaying();
                                        playStream();
                                    } else {
                                        // On success playback waits 500 ms after the command, and
                                        // the container records this index as the last channel
                                        // played.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                playStream();
                                            }
                                        }, 500);
                                        if(_videoContainerComponent != null) {
                                            _videoContainerComponent.lastPlayChannel = _index;
                                        }
                                    }
                                }

                                // Exceptions thrown inside subscribe, including from sendCommand,
                                // arrive here rather than in the catch below.
                                @Override
                                public void onError(Throwable throwable) {
                                    // Handled as a failed command: the message, then the stream.
                                    Toast.makeText(mContext.getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG).show();
                                    onPlaying();
                                    playStream();
                                }

                                @Override
                                public void onComplete() {
                                }
                            };
                            // Results are observed on the main thread, so onNext and onError can
                            // show toasts and touch views.
                            observable.observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(disposableObserver);
                        } catch (Exception e) {
                            Toast.makeText(mContext.getApplicationContext(),
                                    e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        } else {
            playStream();
        }

    }
    /**
     * Builds a fresh player for _url, starts it, swaps the title overlay for the controls, and
     * begins state monitoring.
     */
    private void playStream(){
        createPlayerWithUrl(_url);
        if(nodePlayer != null) {
            nodePlayer.start(_url);
            if(_controlLayout != null){
                FrameLayout videoLabel = _controlLayout.findViewWithTag("title_layout");
                if(videoLabel != null){
                    videoLabel.setVisibility(INVISIBLE);
                }
                LinearLayout controlLayout = _controlLayout.findViewWithTag("control_layout");
                if(controlLayout != null){
                    controlLayout.setVisibility(VISIBLE);
                }
            }
            startPlayerStateMonitoring();
        }
    }
    @Override
    public void stop(){
        releasePlayer();
        if(_controlLayout != null){
            FrameLayout videoLabel = _controlLayout.findViewWithTag("title_layout");
            if(videoLabel != null){
                videoLabel.setVisibility(VISIBLE);
            }
            LinearLayout controlLayout = _controlLayout.findViewWithTag("control_layout");
            if(controlLayout != null){
                controlLayout.setVisibility(INVISIBLE);
            }
            View play = _controlLayout.findViewWithTag("play_btn");
            if(play != null){
                play.setVisibility(VISIBLE);
            }
        }
    }
    @Override
    public void toggleMute(){
        // Without a player the call changes nothing, not even isMuted. Volume 0 mutes and 100
        // restores sound.
        if(nodePlayer != null){
            isMuted = !isMuted;
            if(isMuted){
                nodePlayer.setVolume(0);
            } else {
                nodePlayer.setVolume(100);
            }

        }
    }
    @Override
    public boolean isPlaying(){
        // Returns false when no player exists, which lets the stop and play buttons call it before
        // any playback.
        return nodePlayer != null && nodePlayer.isPlaying();
    }
    @Override
    public void setPlayUrl(String playUrl){
        _url = playUrl;
    }
    private void createPlayerWithUrl(String url) {
        // The previous player is released first, so at most one player is attached to videoView.
        releasePlayer();
        nodePlayer = new NodePlayer(mContext, "");
        nodePlayer.attachView(videoView);
        // A new player keeps the mute that the user chose.
        if (isMuted) {
            nodePlayer.setVolume(0);
        }
    }
    public void releasePlayer() {
        if (nodePlayer != null) {
            // The view is detached before stopping. Nulling the field is what isPlaying,
            // toggleMute and the monitoring loop check.
            nodePlayer.detachView();
            nodePlayer.stop();
            nodePlayer = null;
        }
    }
    /**
     * Runs on the main thread, first at once and then every 1000 ms. Each tick fires the playing
     * callback while the player reports playing.
     */
    private void startPlayerStateMonitoring() {
        Handler monitorHandler = new Handler(Looper.getMainLooper());
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {

                if (nodePlayer != null) {
                    if(nodePlayer.isPlaying() && _onPlaying != null){
                        _onPlaying.run();
                    }
                    // Rescheduling happens only while a player exists, so the loop ends at the
                    // first tick after releasePlayer.
                    monitorHandler.postDelayed(this, 1000);
                }
            }
        });
    }
}
