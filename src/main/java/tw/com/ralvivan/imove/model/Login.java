/*
 * Holds an account id, a list of car id strings, a role string and a sales phone number on top of
 * Basic.
 */
package tw.com.ralvivan.imove.model;

import java.util.List;

public class Login extends Basic {

    private String accountId;
	/**
	 * carIds stays null until setCarIds runs, so reading it before then yields null rather than an
	 * empty list.
	 */
	private List<String> carIds;
    /**
     * role is free text, and no set of allowed values is enforced here.
     */
    private String role;
    private String salesPhone;

    public void setCarIds(List<String> carIds) {
		this.carIds = carIds;
	}

    public List<String> getCarIds() {
        return carIds;
    }

    public String getRole(){
        return role;
    }

    public void setRole(String role){
        this.role = role;
    }

    public void setSalesPhone(String phone){
        this.salesPhone = phone;
    }

    public String getSalesPhone(){
        return salesPhone;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
