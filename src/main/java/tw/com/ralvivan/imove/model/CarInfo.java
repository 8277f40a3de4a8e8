/*
 * Describes one car: brand, license number, style, emission, permit and insurance expiry, insurer
 * name and phone, an image, and the next service date and mileage. Gson fills each field from the
 * JSON key in its @SerializedName rather than from the Java field name, so renaming a field does
 * not change the key it reads, but editing an annotation does. Every value, dates and mileage
 * included, is kept as a raw String with no parsing or validation, and a field stays null when its
 * key is absent.
 */
package tw.com.ralvivan.imove.model;

import com.google.gson.annotations.SerializedName;

public class CarInfo extends Basic {

    /**
     * Filled from the key carBrandYear, and getCarBrand returns that text as received.
     */
    @SerializedName("carBrandYear")
	private String carBrand;
    /**
     * The key licenseNo fills carId, which getCarId exposes.
     */
    @SerializedName("licenseNo")
    private String carId;
    /**
     * The key carStyle fills carType, and emission below fills displacement.
     */
    @SerializedName("carStyle")
    private String carType;
    @SerializedName("emission")
    private String displacement;
    /**
     * The expiry dates from here on stay strings in whatever format the JSON sends, and nothing
     * here turns them into dates.
     */
    @SerializedName("licenseExpireDate")
    private String drivingPermitExpire;
    @SerializedName("img")
    private String image;
    /**
     * The insurer's name, expiry and phone come from three insCorp or insExpire keys that share a
     * prefix but map to differently named fields.
     */
    @SerializedName("insCorp")
    private String insuranceCompany;
	@SerializedName("insExpireDate")
    private String insuranceExpire;
    @SerializedName("insCorpPhone")
    private String insuranceTel;
    /**
     * Filled from nextODOExpireDate, and it pairs with nextPeriodicMaintenanceDistance below,
     * which comes from nextODO.
     */
    @SerializedName("nextODOExpireDate")
    private String nextPeriodicMaintenanceDate;

    /* 下次定保里程 */
    @SerializedName("nextODO")
    private String nextPeriodicMaintenanceDistance;

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getDisplacement() {
        return displacement;
    }

    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }

    public String getDrivingPermitExpire() {
        return drivingPermitExpire;
    }

    public void setDrivingPermitExpire(String drivingPermitExpire) {
        this.drivingPermitExpire = drivingPermitExpire;
    }

    public String getNextPeriodicMaintenanceDistance() {
        return nextPeriodicMaintenanceDistance;
    }

    public void setNextPeriodicMaintenanceDistance(String nextPeriodicMaintenanceDistance) {
        this.nextPeriodicMaintenanceDistance = nextPeriodicMaintenanceDistance;
    }

    public String getNextPeriodicMaintenanceDate() {
        return nextPeriodicMaintenanceDate;
    }

    public void setNextPeriodicMaintenanceDate(String nextPeriodicMaintenanceDate) {
        this.nextPeriodicMaintenanceDate = nextPeriodicMaintenanceDate;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsuranceTel() {
        return insuranceTel;
    }

    public void setInsuranceTel(String insuranceTel) {
        this.insuranceTel = insuranceTel;
    }

    public String getInsuranceExpire() {
        return insuranceExpire;
    }

    public void setInsuranceExpire(String insuranceExpire) {
        this.insuranceExpire = insuranceExpire;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCarBrand() {
        return carBrand;
    }

    public void setCarBrand(String carBrand) {
        this.carBrand = carBrand;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

}
