/*
 * Shared constants for the REST handlers: HTTP status codes, the form content type, key names,
 * endpoint URLs, user-facing error messages and connect timeouts. The key names serve twice, as
 * form fields in request bodies and as JSON keys in replies. Each handler pairs an endpoint with a
 * timeout, encodes its fields under these keys and decodes the reply by the same keys, so changing
 * a value here changes the wire format the server must match. The shown handlers read
 * CONSULT_ERROR and CONSULT_MESSAGE from every reply they decode.
 */
package com.weltevan.netspot.resthandlers;

public class RestConstants {

    /**
     * The shown handlers treat only 200 as success; every other status, including 201 and 202
     * below, is decoded as a failure reply.
     */
    public static final int HTTP_OK = 200;
    protected static final int HTTP_CREATED = 201;
    protected static final int HTTP_ACCEPTED = 202;
    protected static final int HTTP_BAD_REQUEST = 400;
    protected static final int HTTP_INTERNAL_ERROR = 500;
    protected static final int HTTP_CONFLICT = 409;

    /**
     * Sent as the Content-Type of each request. The format methods build matching bodies of the
     * form Key=value&Key=value, with URL-encoded values.
     */
    protected static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * These names are both form field names and JSON keys, so they must match the server exactly,
     * including case.
     */
    protected static final String NET_BSSID = "Net_BSSID";
    protected static final String NET_ESSID = "Net_ESSID";
    protected static final String NET_PASSWORD = "Net_Password";
    protected static final String NET_STATE = "Net_State";
    protected static final String NET_SECURITY = "Net_Security";
    protected static final String NET_PERMISSION = "Net_Permission";

    protected static final String USER_EMAIL = "User_Email";
    protected static final String USER_AGE = "User_Age";
    protected static final String USER_ADDRESS = "User_Address";
    protected static final String USER_GENDER = "User_Gender";
    protected static final String USER_ANDROID = "User_Android";
    protected static final String USER_PASSWORD = "User_Password";
    protected static final String USER_NAME = "User_Name";
    protected static final String USER_ID = "User_Id";
    protected static final String USER_API_KEY = "User_Api_Key";
    public static final String USER_LATITUDE = "User_Latitude";
    public static final String USER_LONGITUDE = "User_Longitude";

    public static final String STORE_PHONE = "Store_Phone";
    protected static final String ASKER_GCM = "Asker_GCM";
    /**
     * Every decoded reply carries these two keys. The handlers also create local failures whose
     * error value is the string "true".
     */
    protected static final String CONSULT_ERROR = "error";
    protected static final String CONSULT_MESSAGE = "message";

    /**
     * The server and the Google web APIs are at their real addresses unless the netspot.server
     * setting (a system property) names another base for all of them, such as a stand-in on this
     * machine.
     */
    private static final String SERVER = System.getProperty("netspot.server");
    /**
     * These are static final, so the property is read once when the class initializes; setting it
     * after first use changes nothing.
     */
    private static final String BASE_DIR = SERVER != null ? SERVER : "https://api.hotspotapp.example";
    private static final String GOOGLE_API_DIR = SERVER != null ? SERVER : "https://maps.googleapis.com";

    protected static final String NEAR_ME_DIR = BASE_DIR + "/getnearstores";
    protected static final String NEAR_STORE_NETS_DIR = BASE_DIR + "/getnearstorenets";

    protected static final String REGISTER_DIR = BASE_DIR + "/registeruser";
    protected static final String POPULATE_ADMIN_DIR = BASE_DIR + "/populateadmin";
    protected static final String ADMIN_NETS_DIR = BASE_DIR + "/adminnets";
    /**
     * A key name rather than an endpoint. Registration uses it both as a form field and as a reply
     * key.
     */
    protected static final String USER_GCM = "User_GCM";
    protected static final String ADD_NET_DIR = BASE_DIR + "/addnet";
    protected static final String LOGIN_DIR = BASE_DIR + "/login";
    /**
     * Ends with '?' so callers can append query parameters straight after it.
     */
    protected static final String ZIP_CODE_GOOGLE_API_DIR = GOOGLE_API_DIR + "/maps/api/geocode/json?";
    public static final String DIRECTIONS_GOOGLE_API_DIR = GOOGLE_API_DIR + "/maps/api/directions/xml?";
    protected static final String DELETE_ACCOUNT_DIR = BASE_DIR + "/deleteuser";
    protected static final String DELETE_ADMIN_DIR = BASE_DIR + "/deleteadmin";
    protected static final String RESEND_MAIL_DIR = BASE_DIR + "/resend";
    protected static final String UNREGISTER_NET_DIR = BASE_DIR + "/unregisternet";
    protected static final String NET_EXIST_DIR = BASE_DIR + "/isnetregistered";
    protected static final String CONNECT_TO_NET_DIR = BASE_DIR + "/connecttonet";
    protected static final String ADMIN_DISTURB_DIR = BASE_DIR + "/admindisturb";
    protected static final String MANAGE_CONNECTION_DIR = BASE_DIR + "/manageconnection";
    protected static final String STORE_PROFILE_DIR = BASE_DIR + "/storeprofile";
    protected static final String SEND_REVIEW_DIR = BASE_DIR + "/sendreview";
    protected static final String UPDATE_GCM_DIR = BASE_DIR + "/updategcm";
    protected static final String UPDATE_ADDRESS_DIR = BASE_DIR + "/updateaddress";

    /**
     * FORMATEXCEPTION, JSONEXCEPTION and TIMEOUTEXCEPTION share one text, while IOEXCEPTION has
     * its own. A caller comparing messages can therefore only tell a connection failure apart from
     * the rest. FORMATEXCEPTION also doubles as the sentinel that the format methods return on an
     * encoding failure.
     */
    protected static final String FORMATEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
    protected static final String IOEXCEPTION = "Parece que no estás conectado a internet";
    protected static final String JSONEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
    protected static final String TIMEOUTEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";

    public static final String NET_NAME = "Net_Store";
    public static final String NET_PERS_NAME = "Net_Name";
    protected static final String NET_ADDED = "Net_Added";
    protected static final String NET_LATITUDE = "Net_Latitude";
    protected static final String NET_LONGITUDE = "Net_Longitude";
    protected static final String NET_DISTURB = "Not_Disturb";


    public static final String STORE_ID = "Store_Id";
    public static final String STORE_NAME = "Store_Name";
    public static final String STORE_TYPE = "Store_Type";
    public static final String STORE_MESSAGE = "Store_Message";
    public static final String STORE_BIO = "Store_Bio";
    public static final String STORE_IMAGE_URL = "Store_Image_URL";
    public static final String STORE_WEB = "Store_Web";
    public static final String STORE_FB = "Store_FB";
    public static final String STORE_LATITUDE = "Store_Latitude";
    public static final String STORE_LONGITUDE = "Store_Longitude";
    public static final String STORE_ADDRESS = "Store_Address";
    /**
     * Key of the nested schedule object in a store profile reply. The store decoder spells out the
     * same text literally instead of using this field.
     */
    public static final String STORE_TIME = "Store_Schedule";
    /**
     * Keys inside that schedule object; they are read in Monday-to-Sunday order into a seven-entry
     * array.
     */
    public static final String STORE_MONDAY = "Store_Monday";
    public static final String STORE_TUESDAY = "Store_Tuesday";
    public static final String STORE_WEDNESDAY = "Store_Wednesday";
    public static final String STORE_THURSDAY = "Store_Thursday";
    public static final String STORE_FRIDAY = "Store_Friday";
    public static final String STORE_SATURDAY = "Store_Saturday";
    public static final String STORE_SUNDAY = "Store_Sunday";

    public static final String REVIEW_SUBJECT = "Review_Subject";
    public static final String REVIEW_RATING = "Review_Rating";
    public static final String REVIEW_MESSAGE = "Review_Message";

    /**
     * The shown handlers pass these to setConnectTimeout, which takes milliseconds, so 10000
     * allows ten seconds to establish a connection.
     */
    protected static final int LOGIN_TIME_OUT = 10000;
    protected static final int NEAR_ME_TIME_OUT = 10000;
    protected static final int NEAR_STORE_NETS_TIME_OUT = 10000;
    protected static final int ZIP_CODE_TIME_OUT = 10000;
    protected static final int NET_EXIST_TIME_OUT = 10000;
    protected static final int SEND_REVIEW_TIME_OUT = 10000;
    protected static final int UPDATE_GCM_TIME_OUT = 10000;
    protected static final int UPDATE_ADDRESS_TIME_OUT = 10000;


    /**
     * Unlike the group above, these are not final, so code in this package or a subclass can
     * change them at run time. A handler picks up the current value each time it opens a
     * connection, as registration does with REGISTER_TIME_OUT.
     */
    protected static int REGISTER_TIME_OUT = 10000;
    protected static int POPULATE_ADMIN_TIME_OUT = 10000;
    protected static int ADD_NET_TIME_OUT = 10000;
    protected static int DELETE_ACCOUNT_TIME_OUT = 10000;
    protected static int RESEND_MAIL_TIME_OUT = 10000;
    protected static int ADMIN_NETS_TIME_OUT = 10000;
    protected static int UNREGISTER_NET_TIME_OUT = 10000;
    protected static int DELETE_ADMIN_TIME_OUT = 10000;
    protected static int CONNECT_TO_NET_TIME_OUT = 10000;
    protected static int MANAGE_CONNECTION_TIME_OUT = 10000;
}
