/*
 * Holds a list of single trip entries, stored and returned by the same reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class LuxgenTrips extends Basic {
    private List<LuxgenTrip> luxgenTrips;

    public void setLuxgenTrips(List<LuxgenTrip> trips) {
        this.luxgenTrips = trips;
    }

    public List<LuxgenTrip> getLuxgenTrips() {
        return luxgenTrips;
    }

}
