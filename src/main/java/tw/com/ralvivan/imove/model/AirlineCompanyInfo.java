/*
 * Holds a list of NameWithOrderId entries on top of Basic, and the getter returns the stored list
 * reference itself.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class AirlineCompanyInfo extends Basic{
    private List<NameWithOrderId> companies;

    public List<NameWithOrderId> getAirlineCompanyInfo(){
        return companies;
    }

    public void setAirlineCompanyInfo(List<NameWithOrderId> companies){
        this.companies = companies;
    }
}
