/*
 * Holds one trip's id, name, favourite flag and its per-day schedules, and flattens them into one
 * display string.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class TripDetail extends Basic{

	private String tripId;
	private String tripName;
	private String isMyFavorite;
	private List<TripSchedule> tripSchedules;
	
	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	public String getTripId() {
		return tripId;
	}

	public void setTripName(String tripName) {
		this.tripName = tripName;
	}

	public String getTripName() {
		return tripName;
	}

	public void setIsMyFavorite(String isMyFavorite) {
		this.isMyFavorite = isMyFavorite;
	}

	public String getIsMyFavorite() {
		return isMyFavorite;
	}

	public void setTripSchedule(List<TripSchedule> tripSchedule){
		this.tripSchedules = tripSchedule;
	}
	
	public List<TripSchedule> getTripSchedule(){
		return tripSchedules;
	}
	
	/**
	 * Appends the trip name, then each day's name and that day's POI names, each followed by ", ".
	 * A trip "A" with day "D1" holding "X" and "Y" yields "A D1, X, Y, " with the trailing
	 * separator kept.
	 */
	public String toString(){
		String totalString = "";
		totalString += tripName + " ";
		
		for(int i=0; i<tripSchedules.size(); i++){
			totalString += tripSchedules.get(i).getDaySeqName() + ", ";
			for(int j=0; j<tripSchedules.get(i).getPois().size(); j++){				
				totalString += tripSchedules.get(i).getPois().get(j).getName() + ", ";
			}
		}
		
		return totalString;
	}
}
