/*
 * Address text kept for a map marker.
 */
package mobile.techglobal.trackpro.models;

public class MarkerData {
    public String Address;
}
