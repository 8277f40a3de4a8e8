/*
 * Gathers contact details for three people and one place: a sales person, a sales manager, a
 * factory manager and the factory itself, each with some of a name, phone, description text, image
 * and latitude/longitude. Gson fills each field from the JSON key in its @SerializedName, so Java
 * names such as factoryAddress differ from their keys, such as fctDesc, and a field can be renamed
 * without changing what is read. Every value, coordinates included, is a raw String, and nothing
 * here parses numbers or checks that a latitude comes with its matching longitude. The getters and
 * setters only copy references, and each field stays null when its key is missing from the JSON.
 */
package tw.com.ralvivan.imove.model;

import com.google.gson.annotations.SerializedName;

public class MyNanny extends Basic {

	/**
	 * The key salesMgrName fills saleManager. The rest of the sales manager group is
	 * salesMgrPhone, salesMgrDesc, salesMgrLat, salesMgrLng and salesMgrImg, spread further down
	 * the class.
	 */
	@SerializedName("salesMgrName")
    private String saleManager;

    @SerializedName("salesMgrPhone")
    private String saleManagerPhone;

    /**
     * The fctMgr keys fill the factoryDirector fields, and that group's image, description and
     * coordinates are declared further below.
     */
    @SerializedName("fctMgrName")
    private String factoryDirector;

    @SerializedName("fctMgrPhone")
    private String factoryDirectorPhone;

    /**
     * Keys that start with fct alone, with no Mgr, describe the factory itself rather than its
     * manager.
     */
    @SerializedName("fctName")
    private String factoryTitle;

    /**
     * fctDesc maps to factoryAddress, so description text is stored in a field named for an
     * address. The same holds for salesMgrDesc, fctMgrDesc and salesDesc.
     */
    @SerializedName("fctDesc")
    private String factoryAddress;

    @SerializedName("fctPhone")
    private String factoryPhone;

    /*  廠長圖片 */

    @SerializedName("fctMgrImg")
    private String factoryDirectorImage;

    @SerializedName("fctImg")
    private String factoryImage;

    /**
     * Coordinates are Strings, so a value like 25.03 arrives as text and must be parsed before any
     * arithmetic.
     */
    @SerializedName("fctLat")
    private String factoryLat;

    @SerializedName("fctLng")
    private String factoryLng;

    /**
     * The description keys for the two managers fill their Address fields, which follow the same
     * naming split as factoryAddress.
     */
    @SerializedName("salesMgrDesc")
    private String saleManagerAddress;

    @SerializedName("fctMgrDesc")
    private String factoryDirectorAddress;

    /**
     * The factory manager's coordinates are separate from the factory's own fctLat and fctLng, and
     * the two pairs may differ.
     */
    @SerializedName("fctMgrLat")
    private String factoryDirectorLat;

    @SerializedName("fctMgrLng")
    private String factoryDirectorLng;

    @SerializedName("salesMgrLat")
    private String saleManagerLat;

    @SerializedName("salesMgrLng")
    private String saleManagerLng;

    /**
     * Starts the sales person group: salesName, salesDesc, salesLat, salesLng, salesPhone and
     * salesImg.
     */
    @SerializedName("salesName")
    private String salesName;

    @SerializedName("salesDesc")
    private String salesAddress;

    @SerializedName("salesLat")
    private String salesLat;

    @SerializedName("salesLng")
    private String salesLng;

    @SerializedName("salesPhone")
    private String salesPhone;

    @SerializedName("salesImg")
    private String salesImage;

    /**
     * salesMgrImg sits apart from the other salesMgr fields but belongs to the sales manager, and
     * getSaleManagerImage reads it.
     */
    @SerializedName("salesMgrImg")
    private String saleManagerImage;

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getSalesAddress() {
        return salesAddress;
    }

    public void setSalesAddress(String salesAddress) {
        this.salesAddress = salesAddress;
    }

    public String getSalesLat() {
        return salesLat;
    }

    public void setSalesLat(String salesLat) {
        this.salesLat = salesLat;
    }

    public String getSalesLng() {
        return salesLng;
    }

    public void setSalesLng(String salesLng) {
        this.salesLng = salesLng;
    }

    public String getSalesImage() {
        return salesImage;
    }

    public void setSalesImage(String salesImage) {
        this.salesImage = salesImage;
    }

    public String getSalesPhone() {
        return salesPhone;
    }

    public void setSalesPhone(String salesPhone) {
        this.salesPhone = salesPhone;
    }

    public String getSaleManager() {
        return saleManager;
    }

    public void setSaleManager(String saleManager) {
        this.saleManager = saleManager;
    }

    public String getSaleManagerPhone() {
        return saleManagerPhone;
    }

    /**
     * The sales manager image accessors sit between the phone getter and setter, and member order
     * in the class has no effect on Gson.
     */
    public String getSaleManagerImage() {
        return saleManagerImage;
    }

    public void setSaleManagerImage(String saleManagerImage) {
        this.saleManagerImage = saleManagerImage;
    }

    public void setSaleManagerPhone(String saleManagerPhone) {
        this.saleManagerPhone = saleManagerPhone;
    }

    public String getFactoryDirector() {
        return factoryDirector;
    }

    public void setFactoryDirector(String factoryDirector) {
        this.factoryDirector = factoryDirector;
    }

    public String getFactoryDirectorPhone() {
        return factoryDirectorPhone;
    }

    public void setFactoryDirectorPhone(String factoryDirectorPhone) {
        this.factoryDirectorPhone = factoryDirectorPhone;
    }

    public String getFactoryTitle() {
        return factoryTitle;
    }

    public void setFactoryTitle(String factoryTitle) {
        this.factoryTitle = factoryTitle;
    }

    public String getFactoryAddress() {
        return factoryAddress;
    }

    public void setFactoryAddress(String factoryAddress) {
        this.factoryAddress = factoryAddress;
    }

    public String getFactoryPhone() {
        return factoryPhone;
    }

    public void setFactoryPhone(String factoryPhone) {
        this.factoryPhone = factoryPhone;
    }

    public String getFactoryDirectorImage() {
        return factoryDirectorImage;
    }

    public void setFactoryDirectorImage(String factoryDirectorImage) {
        this.factoryDirectorImage = factoryDirectorImage;
    }

    public String getFactoryImage() {
        return factoryImage;
    }

    public void setFactoryImage(String factoryImage) {
        this.factoryImage = factoryImage;
    }

    public String getFactoryLat() {
        return factoryLat;
    }

    public void setFactoryLat(String factoryLat) {
        this.factoryLat = factoryLat;
    }

    public String getFactoryLng() {
        return factoryLng;
    }

    public void setFactoryLng(String factoryLng) {
        this.factoryLng = factoryLng;
    }

    public String getSaleManagerAddress() {
        return saleManagerAddress;
    }

    public void setSaleManagerAddress(String saleManagerAddress) {
        this.saleManagerAddress = saleManagerAddress;
    }

    public String getFactoryDirectorAddress() {
        return factoryDirectorAddress;
    }

    public void setFactoryDirectorAddress(String factoryDirectorAddress) {
        this.factoryDirectorAddress = factoryDirectorAddress;
    }

    public String getSaleManagerLat() {
        return saleManagerLat;
    }

    public void setSaleManagerLat(String saleManagerLat) {
        this.saleManagerLat = saleManagerLat;
    }

    public String getSaleManagerLng() {
        return saleManagerLng;
    }

    public void setSaleManagerLng(String saleManagerLng) {
        this.saleManagerLng = saleManagerLng;
    }

    public String getFactoryDirectorLat() {
        return factoryDirectorLat;
    }

    public void setFactoryDirectorLat(String factoryDirectorLat) {
        this.factoryDirectorLat = factoryDirectorLat;
    }

    public String getFactoryDirectorLng() {
        return factoryDirectorLng;
    }

    public void setFactoryDirectorLng(String factoryDirectorLng) {
        this.factoryDirectorLng = factoryDirectorLng;
    }
}
