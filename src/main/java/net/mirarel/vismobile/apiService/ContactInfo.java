/*
 * Holds contact details for three support channels: billing support, facility and tech support.
 * Each channel has a phone number, an email, a form email and a free text. It is a plain bean: the
 * no-argument constructor leaves every field null, and each getter or setter reads or writes one
 * field without checks. Nulls and empty strings therefore pass through unchanged.
 */
package net.mirarel.vismobile.apiService;

/**
 * Mutable and unsynchronized. GlobalSetting stores an instance through setContactInfo, and
 * ApiService clears it by passing null when visitation is disabled or when a reply reports no
 * current visit.
 */
public class ContactInfo {
    /**
     * Billing support contacts; the facility and tech support groups below follow the same
     * four-field layout.
     */
    private String billingSupportPhone;
    private String billingSupportEmail;
    private String billingSupportFormEmail;
    private String billingSupportText;
    private String facilityPhone;
    private String facilityEmail;
    private String facilityFormEmail;
    private String facilityText;
    private String techSupportPhone;
    private String techSupportEmail;
    private String techSupportFormEmail;
    private String techSupportText;


    /**
     * Creates an empty instance to be filled through the setters; no field is given a value here.
     */
    public ContactInfo() {
    }

    public String getBillingSupportPhone() {
        return billingSupportPhone;
    }

    /**
     * Each setter overwrites its field without validation, so passing null clears the stored
     * value.
     */
    public void setBillingSupportPhone(String billingSupportPhone) {
        this.billingSupportPhone = billingSupportPhone;
    }

    public String getBillingSupportEmail() {
        return billingSupportEmail;
    }

    public void setBillingSupportEmail(String billingSupportEmail) {
        this.billingSupportEmail = billingSupportEmail;
    }

    public String getBillingSupportFormEmail() {
        return billingSupportFormEmail;
    }

    public void setBillingSupportFormEmail(String billingSupportFormEmail) {
        this.billingSupportFormEmail = billingSupportFormEmail;
    }

    public String getBillingSupportText() {
        return billingSupportText;
    }

    public void setBillingSupportText(String billingSupportText) {
        this.billingSupportText = billingSupportText;
    }

    public String getFacilityPhone() {
        return facilityPhone;
    }

    public void setFacilityPhone(String facilityPhone) {
        this.facilityPhone = facilityPhone;
    }

    public String getFacilityEmail() {
        return facilityEmail;
    }

    public void setFacilityEmail(String facilityEmail) {
        this.facilityEmail = facilityEmail;
    }

    public String getFacilityFormEmail() {
        return facilityFormEmail;
    }

    public void setFacilityFormEmail(String facilityFormEmail) {
        this.facilityFormEmail = facilityFormEmail;
    }

    public String getFacilityText() {
        return facilityText;
    }

    public void setFacilityText(String facilityText) {
        this.facilityText = facilityText;
    }

    public String getTechSupportPhone() {
        return techSupportPhone;
    }

    public void setTechSupportPhone(String techSupportPhone) {
        this.techSupportPhone = techSupportPhone;
    }

    public String getTechSupportEmail() {
        return techSupportEmail;
    }

    public void setTechSupportEmail(String techSupportEmail) {
        this.techSupportEmail = techSupportEmail;
    }

    public String getTechSupportFormEmail() {
        return techSupportFormEmail;
    }

    public void setTechSupportFormEmail(String techSupportFormEmail) {
        this.techSupportFormEmail = techSupportFormEmail;
    }

    public String getTechSupportText() {
        return techSupportText;
    }

    public void setTechSupportText(String techSupportText) {
        this.techSupportText = techSupportText;
    }

}
