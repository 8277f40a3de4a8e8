/*
 * Holds a list of Name entries in the field lineCats, which setLines and getLines read and write.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class BusLines extends Basic {
    private List<Name> lineCats;

    public void setLines(List<Name> lines) {
        this.lineCats = lines;
    }

    public List<Name> getLines() {
        return lineCats;
    }
}
