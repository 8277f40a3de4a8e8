/*
 * Carries a counties list of Name entries, stored and returned as the same list reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllCounties extends Basic {
    private List<Name> counties;

    public List<Name> getCounties() {
        return counties;
    }

    public void setCounties(List<Name> counties) {
        this.counties = counties;
    }
}
