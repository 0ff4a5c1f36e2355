/*
 * Tracker name, model and flags from a data item.
 */
package mobile.techglobal.trackpro.models;

public class Tracker {
    public String Name;
    public String Model;
    public boolean Expired;
    public boolean HasTemperatureSensor;
}
