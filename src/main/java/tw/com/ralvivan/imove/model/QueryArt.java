/*
 * Holds a list of SpecialEvent entries in the field arts, exposed as getSpecialEvents and
 * setSpecialEvents.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class QueryArt extends Basic{
    private List<SpecialEvent> arts;

    public List<SpecialEvent> getSpecialEvents() {
        return arts;
    }

    public void setSpecialEvents(List<SpecialEvent> arts) {
        this.arts = arts;
    }
}
