/*
 * Describes one trip day with daySeq and daySeqName, both Strings, so sorting by daySeq as text
 * would put "10" before "2".
 */
package tw.com.ralvivan.imove.model;

public class TripDay extends Basic {
    private String daySeq;
    private String daySeqName;

    public String getDaySeq() {
        return daySeq;
    }

    public void setDaySeq(String daySeq) {
        this.daySeq = daySeq;
    }

    public String getDaySeqName() {
        return daySeqName;
    }

    public void setDaySeqName(String daySeqName) {
        this.daySeqName = daySeqName;
    }
}
