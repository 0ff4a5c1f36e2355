package mobile.techglobal.trackpro.constant;

import android.content.Context;

/**
 * The list tabs. Each status has the server's code, its label and the suffix of its tracker icons
 * (vehicle_moving, moto_static, ...).
 */
public enum VehicleStatus {
    Any(0, "common_all", "static"),
    Moving(1, "common_moving", "moving"),
    Staying(2, "common_stop", "static"),
    NoSignal(3, "common_nosignal", "nosignal"),
    NoGps(4, "common_nogps", "nosignal"),
    NotActivated(5, "common_not_activated", "notactivated"),
    Expired(6, "common_expired", "expired");

    public final int code;
    private final String _label;
    private final String _iconSuffix;

    VehicleStatus(int code, String label, String iconSuffix) {
        this.code = code;
        _label = label;
        _iconSuffix = iconSuffix;
    }

    /**
     * Any for an unknown code.
     */
    public static VehicleStatus find(int code) {
        for (VehicleStatus status : values()) {
            if (status.code == code) return status;
        }
        return Any;
    }

    /**
     * The drawable "icon_suffix", or 0 when there is none.
     */
    public int getResourceId(Context context, String icon) {
        return context.getResources().getIdentifier(icon + "_" + _iconSuffix, "drawable", context.getPackageName());
    }

    public String getString(Context context) {
        return context.getString(context.getResources().getIdentifier(_label, "string", context.getPackageName()));
    }
}
