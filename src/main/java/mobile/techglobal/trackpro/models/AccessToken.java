package mobile.techglobal.trackpro.models;

/**
 * The token answer of the server's /token endpoint, read with Jackson.
 */
public class AccessToken {
    public String access_token;
    public String token_type;
    public long expires_in;
}
