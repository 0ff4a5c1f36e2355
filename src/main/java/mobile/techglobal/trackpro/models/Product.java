/*
 * Device fields of a data item; gp_uin keys the app's items and gp_icon names marker images.
 */
package mobile.techglobal.trackpro.models;

public class Product {
    public String gp_uin;
    public String gp_name;
    public String gp_model;
    public String gp_icon;
    /**
     * "yyyy-MM-dd'T'HH:mm:ss", as the server sends it.
     */
    public String gp_enddate;
    public int gp_channels;
    public boolean isExpire;
}
