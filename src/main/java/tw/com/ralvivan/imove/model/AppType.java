/*
 * Holds an appTypes list of Name entries, stored and returned by reference.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AppType extends Basic {
    private List<Name> appTypes;

    public List<Name> getAppTypes() {
        return appTypes;
    }

    public void setAppTypes(List<Name> appTypes) {
        this.appTypes = appTypes;
    }

}
