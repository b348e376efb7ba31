/*
 * Holds store details in one of two filled shapes, picked by constructor. The twelve-argument
 * detail form starts with image URL and name and sets bio, phone, web, storeFB and schedule. The
 * other twelve-argument form sets ESSID, coordinates, time and id. A two-argument form carries
 * only the consult error and message. Fields outside the chosen shape stay null, or 0 for storeId.
 */
package com.weltevan.netspot.templates;

public class Store {
    private String storeName;
    private String storeESSID;
    private String storeLetter;
    private String storeDistance;
    private String consultError;
    private String consultMessage;
    private Double storeLatitude;
    private Double storeLongitude;
    private String storeMessage;
    private String storeTime;
    private String storeAddress;
    private String storeType;
    private String storeImageURL;
    private String storeBio;
    private String storePhone;
    private String storeWeb;
    /**
     * Only the first constructor sets this, and it keeps the array it is given. getStoreSchedule
     * hands back that same array, so edits by a caller change this Store.
     */
    private String[] storeSchedule;
    private String storeFB;
    /**
     * Only the third constructor sets this; otherwise it stays 0.
     */
    private int storeId;

    /**
     * Leaves ESSID, coordinates, time, id, storeLetter and storeDistance unset.
     */
    public Store(String storeImageURL, String storeName, String storeType, String storeBio, String storeMessage,
                 String storePhone, String storeWeb, String storeFB, String storeAddress, String[] storeSchedule,
                 String consultError, String consultMessage) {
        this.storeImageURL = storeImageURL;
        this.storeName = storeName;
        this.storeType = storeType;
        this.storeBio = storeBio;
        this.storeMessage = storeMessage;
        this.storePhone = storePhone;
        this.storeAddress = storeAddress;
        this.storeWeb = storeWeb;
        this.storeFB = storeFB;
        this.storeSchedule = storeSchedule;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public Store(String consultError, String consultMessage) {
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    /**
     * Its argument order differs from the first constructor: ESSID is third and the consult
     * strings come before the coordinates. Bio, phone, web, storeFB and schedule stay null.
     */
    public Store(String storeImageURL, String storeName, String storeESSID, String storeMessage, String consultError,
                 String consultMessage, Double storeLatitude, Double storeLongitude, String storeAddress, String storeTime,
                 int storeId, String storeType) {

        this.consultError = consultError;
        this.consultMessage = consultMessage;
        this.storeName = storeName;
        this.storeESSID = storeESSID;
        this.storeLatitude = storeLatitude;
        this.storeLongitude = storeLongitude;
        this.storeMessage = storeMessage;
        this.storeAddress = storeAddress;
        this.storeTime = storeTime;
        this.storeId = storeId;
        this.storeImageURL = storeImageURL;
        this.storeType = storeType;

    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreESSID() {
        return storeESSID;
    }

    public void setStoreESSID(String storeESSID) {
        this.storeESSID = storeESSID;
    }

    /**
     * No constructor sets storeLetter or storeDistance; they stay null until their setters are
     * called.
     */
    public String getStoreLetter() {
        return storeLetter;
    }

    public void setStoreLetter(String storeLetter) {
        this.storeLetter = storeLetter;
    }

    public String getStoreDistance() {
        return storeDistance;
    }

    public void setStoreDistance(String storeDistance) {
        this.storeDistance = storeDistance;
    }

    public String getConsultError() {
        return consultError;
    }

    public void setConsultError(String consultError) {
        this.consultError = consultError;
    }

    public String getConsultMessage() {
        return consultMessage;
    }

    public void setConsultMessage(String consultMessage) {
        this.consultMessage = consultMessage;
    }

    public Double getStoreLatitude() {
        return storeLatitude;
    }

    public void setStoreLatitude(Double storeLatitude) {
        this.storeLatitude = storeLatitude;
    }

    public Double getStoreLongitude() {
        return storeLongitude;
    }

    public void setStoreLongitude(Double storeLongitude) {
        this.storeLongitude = storeLongitude;
    }

    public String getStoreMessage() {
        return storeMessage;
    }

    public String getStoreTime() {
        return storeTime;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreImageURL() {
        return storeImageURL;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getStoreBio() {
        return storeBio;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getStoreWeb() {
        return storeWeb;
    }

    public int getStoreId() {
        return storeId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getStoreSchedule() {
        return storeSchedule;
    }

    public String getStoreFB() {
        return storeFB;
    }
}
