/*
 * Holds a stations list of NameWithStationInfo entries, and setCountyInfo writes the same list
 * that getStationInfo returns.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class StationInfo extends Basic{
    private List<NameWithStationInfo> stations;

    public List<NameWithStationInfo> getStationInfo(){
        return stations;
    }

    public void setCountyInfo(List<NameWithStationInfo> stations){
        this.stations = stations;
    }
}
