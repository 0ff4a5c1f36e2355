/*
 * An account's fields; gu_begin_date stays a "yyyy-MM-dd'T'HH:mm:ss" string rather than a Date.
 */
package mobile.techglobal.trackpro.models;

public class User {
    public int gu_id;
    public String gu_userid;
    public int gu_admin;
    public String gu_begin_date;
    public String gu_address;
    public String gu_mail_host;
    public String gu_company;
    public String gu_fullname;
    public String gu_phone;
}
