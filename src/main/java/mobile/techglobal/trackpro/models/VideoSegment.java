/*
 * One recorded piece of a device's video on one channel.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class VideoSegment {
    public String deviceID;
    public String path;
    /**
     * Numbered from 1.
     */
    public int channel;
    public Date start;
}
