/*
 * Holds a daily title and two index values, all kept as Strings.
 */
package tw.com.ralvivan.imove.model;

public class Horoscope extends Basic{
    private String dailyTitle;
    /**
     * jobIndex and socialIndex are Strings, so any numeric meaning is left to the code that reads
     * them.
     */
    private String jobIndex;
    private String socialIndex;

    /**
     * The accessor names drop the daily prefix, so getTitle and setTitle work on dailyTitle.
     */
    public String getTitle() {
        return dailyTitle;
    }

    public void setTitle(String dailyTitle) {
        this.dailyTitle = dailyTitle;
    }

    public String getJobIndex() {
        return jobIndex;
    }

    public void setJobIndex(String jobIndex) {
        this.jobIndex = jobIndex;
    }

    public String getSocialIndex() {
        return socialIndex;
    }

    public void setSocialIndex(String socialIndex) {
        this.socialIndex = socialIndex;
    }
}
