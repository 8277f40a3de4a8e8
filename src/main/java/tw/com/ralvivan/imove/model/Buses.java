/*
 * Stores a list of Name entries in the field lines, which setBuses and getBuses read and write.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class Buses extends Basic {
    private List<Name> lines;

    public void setBuses(List<Name> buses) {
        this.lines = buses;
    }

    public List<Name> getBuses() {
        return lines;
    }
}
