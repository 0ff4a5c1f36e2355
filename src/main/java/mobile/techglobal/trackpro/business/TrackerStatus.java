/*
 * Three states that tracker map icons and status text are chosen from.
 */
package mobile.techglobal.trackpro.business;

public enum TrackerStatus {
    MOVING,
    STATIC,
    NOSIGNAL
}
