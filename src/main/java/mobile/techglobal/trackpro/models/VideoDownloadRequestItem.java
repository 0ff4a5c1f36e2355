/*
 * A video download request; startTime and endTime default to the moment of construction.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class VideoDownloadRequestItem {
    public String uin;
    public String plateNumber;
    public String videoName;
    public String channels;
    public Date date;
    public Date startTime = new Date();
    public Date endTime = new Date();
}
