/*
 * Holds a tripDays list of TripDay entries, kept in the order the setter receives them.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class TripDays extends Basic {
    private List<TripDay> tripDays;

    public void setTripDays(List<TripDay> tripDays) {
        this.tripDays = tripDays;
    }

    public List<TripDay> getTripDays() {
        return tripDays;
    }
}
