/*
 * One media file name with its time.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class MediaInfo {
    public String FileName;
    public Date Time;
}
