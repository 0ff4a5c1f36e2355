/*
 * A vehicle's state, speed, duration text and last moving signal.
 */
package mobile.techglobal.trackpro.models;

import java.util.Date;

public class VehicleStatus {
    public VehicleStates State;
    public float Speed;
    public String Duration;
    public Date LastMovingSignal;
}
