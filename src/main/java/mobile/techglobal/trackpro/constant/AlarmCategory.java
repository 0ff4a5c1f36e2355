/*
 * Alarm groups, each with the numeric code found in Warning.Category.
 */
package mobile.techglobal.trackpro.constant;

public enum AlarmCategory {
    System(1),
    Device(2),
    Importance(3);

    public final int code;

    AlarmCategory(int code) {
        this.code = code;
    }
}
