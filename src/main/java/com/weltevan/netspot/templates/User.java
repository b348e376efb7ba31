/*
 * Carries one user as the server returns it, plus the consult flag and message that say whether
 * the call worked. The long constructor fills a full account. The two-argument one is for a failed
 * call and leaves every user field null, so callers check getConsultError first. The password is
 * stored but has no getter.
 */
package com.weltevan.netspot.templates;

public class User {
    String userId;
    String userName;
    String userEmail;
    String userPassword;
    String userAge;
    String userGender;
    String userAddress;
    String userGCM;
    String userApiKey;
    String consultError;
    String consultMessage;

    public User(String userId, String userName, String userEmail, String userPassword, String userAge,
                String userGender, String userAddress, String userGCM, String userApiKey,
                String consultError, String consultMessage) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPassword = userPassword;
        this.userAge = userAge;
        this.userGender = userGender;
        this.userAddress = userAddress;
        this.userGCM = userGCM;
        this.userApiKey = userApiKey;
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    /**
     * Only the outcome is set here, so any user getter on this object returns null.
     */
    public User(String consultError, String consultMessage) {
        this.consultError = consultError;
        this.consultMessage = consultMessage;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserAge() {
        return userAge;
    }

    public String getUserGender() {
        return userGender;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getUserGCM() {
        return userGCM;
    }

    public String getUserApiKey() {
        return userApiKey;
    }

    /**
     * This is compared as text: SignInActivity treats "true" as a failed call.
     */
    public String getConsultError() {
        return consultError;
    }

    public String getConsultMessage() {
        return consultMessage;
    }
}
