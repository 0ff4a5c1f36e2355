// Stand-in for the NodeMediaClient player (cn.nodemedia), which no registry serves. A player is a
// renderer: this one keeps its url and whether it plays, and shows no video.
package cn.nodemedia;

import android.content.Context;
import android.view.View;

public class NodePlayer {
    private View _view;
    private String _url;
    private boolean _playing;
    private int _volume = 100;

    public NodePlayer(Context context, String license) {
    }

    public void attachView(View view) {
        _view = view;
    }

    public void detachView() {
        _view = null;
    }

    public void start(String url) {
        _url = url;
        _playing = true;
    }

    public void stop() {
        _playing = false;
    }

    public void setVolume(int volume) {
        _volume = volume;
    }

    public boolean isPlaying() {
        return _playing;
    }
}
