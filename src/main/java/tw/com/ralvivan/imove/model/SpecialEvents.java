/*
 * Holds two separate SpecialEvent lists, discounts and arts, each with its own getter and setter,
 * so setting one leaves the other unchanged.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class SpecialEvents extends Basic {
    private List<SpecialEvent> discounts;
    private List<SpecialEvent> arts;

    public void setDiscounts(List<SpecialEvent> discounts) {
        this.discounts = discounts;
    }

    public List<SpecialEvent> getDiscounts() {
        return discounts;
    }

    public void setArts(List<SpecialEvent> arts) {
        this.arts = arts;
    }

    public List<SpecialEvent> getArts() {
        return arts;
    }
}
