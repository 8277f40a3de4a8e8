/*
 * Wraps a list of Freeway entries on top of Basic, and the getter and setter share one reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AllFreeways extends Basic {
    private List<Freeway> freeways;

    public List<Freeway> getFreeways() {
        return freeways;
    }

    public void setFreeways(List<Freeway> freeways) {
        this.freeways = freeways;
    }

}
