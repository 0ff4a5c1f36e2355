/*
 * Device states split into one list per VehicleStatus other than Any; each list starts empty, so a
 * reader that leaves one unset finds it empty.
 */
package mobile.techglobal.trackpro.models;

import java.util.ArrayList;
import java.util.List;

public class ProductStateSummary {
    public List<ProductState> moving = new ArrayList<>();
    public List<ProductState> staying = new ArrayList<>();
    public List<ProductState> noSignal = new ArrayList<>();
    public List<ProductState> noGps = new ArrayList<>();
    public List<ProductState> notActivated = new ArrayList<>();
    public List<ProductState> expired = new ArrayList<>();
}
