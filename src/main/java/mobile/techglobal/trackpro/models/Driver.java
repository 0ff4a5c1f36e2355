/*
 * Driver details attached to a data item.
 */
package mobile.techglobal.trackpro.models;

public class Driver {
    public String FullName;
    public String LicenseNumber;
    public String Phone;
}
