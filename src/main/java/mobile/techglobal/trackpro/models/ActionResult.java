/*
 * Server answer with a success flag and message, read as isSuccess and message.
 */
package mobile.techglobal.trackpro.models;

public class ActionResult {
    public boolean IsSuccess;
    public String Message;
}
