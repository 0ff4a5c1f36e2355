package mobile.techglobal.trackpro.models;

/**
 * Camera settings, stored as JSON under Constants.configKey.
 */
public class Config {
    public boolean Tc400AutoPlay = true;
    public boolean Tc500AutoPlay = true;
}
