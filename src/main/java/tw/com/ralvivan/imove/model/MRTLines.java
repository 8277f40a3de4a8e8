/*
 * Holds a list of MRTLine entries in mrtLines, stored and returned by reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class MRTLines extends Basic {
    private List<MRTLine> mrtLines;

    public void setMrtLines(List<MRTLine> mrtLines) {
        this.mrtLines = mrtLines;
    }

    public List<MRTLine> getMrtLines() {
        return mrtLines;
    }

}
