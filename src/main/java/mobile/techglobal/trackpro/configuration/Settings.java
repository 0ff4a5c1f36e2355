/*
 * Holds one server connection profile: base address, login credentials, subscription flag and the
 * API area path segment; the app logo resource name and display name are shared statics.
 */
package mobile.techglobal.trackpro.configuration;

public class Settings {
    public String ServerAddress;
    public boolean Subscribe;
    public String Username;
    public String Password;
    public static String AppLogo = "t_track_pro_icon_1";
    public static String AppName = "T-Track Pro";
    public String ApiArea = "ApiV1";

    public Settings(String serverAddre, String username, String password, boolean subscribe){
        ServerAddress = serverAddre;
        Username = username;
        Password = password;
        Subscribe = subscribe;
    }
}
