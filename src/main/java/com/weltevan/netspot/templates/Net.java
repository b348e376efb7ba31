/*
 * Holds a network record whose filled fields depend on which constructor built it. One shape
 * carries scan data (ESSID, BSSID, intensity, security), one carries consult results (error and
 * message), and others carry name, store or location data. Fields a constructor skips keep Java
 * defaults: null for Strings and Doubles, 0 for ints, false for netNetspot. Only netAdded and
 * netDisturb have setters.
 */
package com.weltevan.netspot.templates;

public class Net {

    /**
     * Fields are package-private, so classes in this package can read or change them without the
     * getters.
     */
    String netESSID;
    String netBSSID;
    String netPassword;
    String consultError;
    String consultMessage;
    String netDisturb;
    String netAdminGCM;
    String netSecurity;
    boolean netNetspot;
    String netName;
    String storeType;
    String storeFB;
    int netIntensity;
    int netAdded;
    /**
     * Boxed Doubles stay null unless the nine-argument constructor set them, so unboxing them to
     * double then throws NullPointerException.
     */
    Double netLatitude;
    Double netLongitude;

    /**
     * Scan-result shape: sets no name or consult fields, and netNetspot stays false.
     */
    public Net(String netESSID, String netBSSID, int netIntensity, String netSecurity) {
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netIntensity = netIntensity;
        this.netSecurity = netSecurity;
    }

    /**
     * Differs from the first constructor only in the type of the third argument. A String there
     * picks this one, which treats the first two arguments as name and ESSID, while an int picks
     * the scan-result constructor.
     */
    public Net(String netName, String netESSID, String consultError, String consultMessage) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public Net(String netName, String netESSID, String netBSSID, String consultError, String consultMessage) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public Net(String netName, String netESSID, String netBSSID, String consultError, String consultMessage, String storeType) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
        this.storeType = storeType;
    }

    /**
     * Same as the six-argument version, plus storeFB.
     */
    public Net(String netName, String netESSID, String netBSSID, String consultError, String consultMessage, String storeType, String storeFB) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.consultError = consultError;
        this.storeFB = storeFB;
        this.consultMessage = consultMessage;
        this.storeType = storeType;
    }

    /**
     * Same as the four-argument scan constructor, plus an explicit netNetspot flag.
     */
    public Net(String netESSID, String netBSSID, int netIntensity, String netSecurity, boolean netNetspot) {
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netIntensity = netIntensity;
        this.netSecurity = netSecurity;
        this.netNetspot = netNetspot;
    }

    public Net(String netName, String netESSID, String netBSSID, int netIntensity, String netSecurity, boolean netNetspot, String storeType) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netIntensity = netIntensity;
        this.netSecurity = netSecurity;
        this.netNetspot = netNetspot;
        this.storeType = storeType;
    }

    public Net(String netName, String netESSID, String netBSSID, int netIntensity, String netSecurity, boolean netNetspot, String storeType, String storeFB) {
        this.netName = netName;
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netIntensity = netIntensity;
        this.netSecurity = netSecurity;
        this.netNetspot = netNetspot;
        this.storeType = storeType;
        this.storeFB = storeFB;
    }

    public Net(String netESSID, String netBSSID, int netIntensity, String netSecurity, String netPassword) {
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netIntensity = netIntensity;
        this.netSecurity = netSecurity;
        this.netPassword = netPassword;
    }

    /**
     * The only constructor that sets latitude, longitude and netDisturb; netName stays null.
     */
    public Net(String netESSID, String netBSSID, String consultError, String consultMessage, String netPassword, int netAdded,
                Double netLatitude, Double netLongitude, String netDisturb) {
        this.netESSID = netESSID;
        this.netBSSID = netBSSID;
        this.netAdded = netAdded;
        this.netPassword = netPassword;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
        this.netLatitude = netLatitude;
        this.netLongitude = netLongitude;
        this.netDisturb = netDisturb;
    }

    /**
     * Carries only the consult error and message.
     */
    public Net(String consultError, String consultMessage) {
        this.consultError = consultError;
        this.consultMessage = consultMessage;

    }

    /**
     * Told apart from the next constructor only by where the int sits. With the int second, the
     * first String is the password. With the int last, as in the next constructor, the first
     * String is netAdminGCM.
     */
    public Net(String netPassword, int netAdded, String consultError, String consultMessage) {
        this.netPassword = netPassword;
        this.netAdded = netAdded;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public Net(String netAdminGCM, String consultError, String consultMessage, int netAdded) {

        this.netAdminGCM = netAdminGCM;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
        this.netAdded = netAdded;
    }

    public String getNetESSID() {
        return netESSID;
    }

    public String getNetBSSID() {
        return netBSSID;
    }

    public int getNetIntensity() {
        return netIntensity;
    }

    public String getNetSecurity() {
        return netSecurity;
    }

    public String getNetPassword() {
        return netPassword;
    }

    public String getConsultError() {
        return consultError;
    }

    public String getConsultMessage() {
        return consultMessage;
    }

    public int getNetAdded() {
        return netAdded;
    }

    public Double getNetLatitude() {
        return netLatitude;
    }

    public Double getNetLongitude() {
        return netLongitude;
    }

    public String getNetAdminGCM() {
        return netAdminGCM;
    }

    public boolean getNetNetspot() {
        return netNetspot;
    }

    /**
     * Lets netAdded change after construction, which no other count field allows.
     */
    public void setNetAdded(int netAdded) {
        this.netAdded = netAdded;
    }

    public String getNetDisturb() {
        return netDisturb;
    }

    public void setNetDisturb(String netDisturb) {
        this.netDisturb = netDisturb;
    }

    public String getNetName() {
        return netName;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getStoreFB() {
        return storeFB;
    }
}
