package mobile.techglobal.trackpro.models;

import java.util.Date;

public class Warning {
    public String Uin;
    public Date Time;
    /**
     * The alarm's text.
     */
    public String Type;
    /**
     * An AlarmCategory code.
     */
    public int Category;
}
