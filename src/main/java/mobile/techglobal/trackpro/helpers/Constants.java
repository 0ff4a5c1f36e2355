/*
 * Shared fixed values: server cluster labels, speed and state thresholds, device model lists that
 * decide feature and status handling, preference key names and user-facing messages.
 */
package mobile.techglobal.trackpro.helpers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Constants {
    public static final String StandardCluster = "Cụm server 1";
    public static final String NonstandardCluster = "Cụm server 2";
    /**
     * TrackerStatusProcessor treats a vehicle as moving only when its speed is above this value,
     * so a speed of 3 counts as stopped.
     */
    public static final int MinimumSpeed = 3;
    public static final int VideoDownloadCompletedState = 3;

    /**
     * Matched with exact, case-sensitive List.contains against the product model. A model listed
     * here reports no signal once its last GPS fix is 30 or more minutes old.
     */
    public static List<String> SupportModels = Arrays.asList("TG102",
            "TG102N",
            "TG007",
            "TG302",
            "TG302T");

    /**
     * Arrays.asList lists are fixed-size: replacing an element works, but adding or removing
     * throws UnsupportedOperationException. A model can sit in several lists; JC400, for example,
     * is in the camera, Jimi and live lists.
     */
    public static List<String> CamearaModels = Arrays.asList("JC400",
            "JC400P",
            "TG400",
            "JC500",
            "TG500",
            "TG500SE",
            "ME41-02",
            "TG41-02",
            "SD04");

    public static List<String> JimiModels = Arrays.asList("JC400",
            "JC400P",
            "TG400",
            "TC400",
            "JC500",
            "TG500"
    );

    public static List<String> StreamaxModels = Arrays.asList("TC500",
            "C43",
            "TC500SE");

    public static List<String> JT1078Models = Arrays.asList("SD04");

    public static List<String> HowenModels = Arrays.asList("ME41-02",
            "TG41-02",
            "ME41-04",
            "TG41-04",
            "ME40-02",
            "TG40-02");

    public static int VlcCameraInputLimit = 100;

    public static List<String> SupportLiveModels = Arrays.asList("ME41-02",
            "TG41-02",
            "JC400",
            "JC400P",
            "TG400",
            "TC400",
            "JC500",
            "TG500",
            "ME41-04",
            "TG41-04",
            "SM400P",
            "TC500",
            "C43",
            "TC500SE",
            "SD04");

    public static List<String> ShortActivateModels = Arrays.asList("A2");

    /**
     * Uses the deprecated Date constructor, which counts years from 1900 and months from zero and
     * applies the default time zone, so the exact instant depends on the device's zone.
     */
    public static Date NotActivateDate = new Date(2000 - 1900, 0, 1, 0, 0, 0);

    public static List<String> CommandServerSupportModels = Arrays.asList("TG103",
            "VL103",
            "WeTrackLite",
            "TP08",
            "MT200",
            "PT06",
            "PT08",
            "Wetrack2",
            "TP68",
            "AT02",
            "AT2",
            "AT4",
            "IK720",
            "TR08M",
            "PT09",
            "TR05",
            "PT05",
            "EV40",
            "VL03",
            "TG01",
            "WetrackLite-4G",
            "EV41",
            "TG03",
            "TG03SX",
            "LCV07",
            "TG02",
            "LCV07New",
            "TG02Plus",
            "TG06",
            "EV04",
            "TG01SE",
            "TG01S",
            "TG02SXPlus",
            "TG06SX",
            "GT02",
            "TG09",
            "TG12",
            "TG18",
            "TG85");

    public static String languageKey = "CURRENT_LANGUAGE";
    public static String configKey = "APP_CONFIG";
    public static String vi = "vi";
    public static String en = "en";

    public static String NoNetworkMessage = "Hãy kiểm tra lại kết nối wifi hoặc 4G của bạn!";
    public static String ErrorMessage = "Có lỗi xảy ra bạn vui lòng thử lại sau!";
}
