/*
 * Holds hasGood as a String rather than a boolean, with no checking.
 */
package tw.com.ralvivan.imove.model;

public class HasGood extends Basic {
    private String hasGood;

    public void setHasGood(String hasGood) {
        this.hasGood = hasGood;
    }

    public String getHasGood() {
        return hasGood;
    }
}
