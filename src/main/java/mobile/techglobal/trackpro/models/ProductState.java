/*
 * One device's state within a ProductStateSummary list.
 */
package mobile.techglobal.trackpro.models;

public class ProductState {
    public String uin;
    /**
     * A constant.VehicleStatus code.
     */
    public int state;
    public String extraStateInfo;
}
