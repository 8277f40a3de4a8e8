/*
 * Holds a towns list of Name entries, and the setter stores the caller's list as given.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllTownsByCounty extends Basic {
    private List<Name> towns;

    public List<Name> getTowns() {
        return towns;
    }

    public void setTowns(List<Name> towns) {
        this.towns = towns;
    }
}
