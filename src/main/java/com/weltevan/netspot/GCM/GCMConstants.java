package com.weltevan.netspot.GCM;

//Class that have some constants to parse or generate related GCMs
public class GCMConstants {

    //GCM VALUES
    public static final String GCM_ASKER_GCM = "asker_gcm";
    public static final String GCM_ASKER_NAME = "asker_name";
    public static final String GCM_NET_BSSID = "net_bssid";
    public static final String GCM_NET_SECURITY = "net_security";
    public static final String GCM_NET_ESSID = "net_essid";
    public static final String GCM_NET_PASSWORD = "net_password";

    //GCM VALUES PERMISSION
    public static final String GCM_NET_PERMISSION = "net_permission";
    public static final String GCM_NET_PERMISSION_TRUE = "true";
    public static final String GCM_NET_PERMISSION_FALSE = "false";

    //REGISTRATION error gcm string
    public final static String REGISTRATION_ERROR = "Registration_Error";
}
