/*
 * The two states a VehicleStatus model can report.
 */
package mobile.techglobal.trackpro.models;

public enum VehicleStates {
    Moving,
    Staying
}
