/*
 * Player operations a container uses to play, stop, mute and index channels.
 */
package mobile.techglobal.trackpro;

public interface IVideoComponent {
    void setVideoContainerComponent(VideoContainerComponent component);

    int getIndex();

    void play(boolean toOther);

    void stop();

    void toggleMute();

    boolean isPlaying();

    void setPlayUrl(String playUrl);
}
