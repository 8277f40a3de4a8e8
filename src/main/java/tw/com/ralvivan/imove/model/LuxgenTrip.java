/*
 * Describes one trip entry with an id, a name, a description and an image reference, all as
 * Strings.
 */
package tw.com.ralvivan.imove.model;

public class LuxgenTrip extends Basic {
    /**
     * img holds whatever image reference text is set, with no format checking.
     */
    private String img;
    private String tripDesc;
    /**
     * No check is made on tripId, so null or repeated ids are accepted as given.
     */
    private String tripId;
    private String tripName;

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

    public void setTripDesc(String tripDesc) {
        this.tripDesc = tripDesc;
    }

    public String getTripDesc() {
        return tripDesc;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImg() {
        return img;
    }

}
