/*
 * One position report; GpsTime tells DataItemViewModel whether the report is new, and its dates
 * parse in WebClient.gson()'s format.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class GpsReport {
    public String Uin;
    public double Lat;
    public double Lng;
    public float Speed;
    /**
     * Heading in degrees, 0 being north.
     */
    public float Direction;
    public Date GpsTime;
    public Date HandleTime;
    public String Address;
    public int Ignition;
    public int Door;
    public int AirCondition;
    public double FuelLevel;
}
