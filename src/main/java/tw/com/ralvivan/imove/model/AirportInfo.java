/*
 * Holds a list of NameWithStationInfo entries, and setStationInfo replaces the same list that
 * getAirportInfo returns.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AirportInfo extends Basic{
    private List<NameWithStationInfo> airports;

    public List<NameWithStationInfo> getAirportInfo(){
        return airports;
    }

    public void setStationInfo(List<NameWithStationInfo> airports){
        this.airports = airports;
    }
}
