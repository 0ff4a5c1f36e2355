/*
 * Main and sub stream URLs of one video.
 */
package mobile.techglobal.trackpro.models;

public class VideoStream {
    public String mainStreamUrl;
    public String subStreamUrl;
}
