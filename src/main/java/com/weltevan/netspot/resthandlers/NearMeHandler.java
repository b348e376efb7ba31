/*
 * Queries a remote endpoint for stores near a given position and turns the reply into a list of
 * Store objects. execute resolves the endpoint URL through attempConnection, builds a URL-encoded
 * form body with format, posts it over HttpURLConnection, then passes the last line of the reply
 * to decodeJsonSuccess for status 200 or to decodeJsonFail otherwise. Every handled outcome, local
 * failures included, comes back as a non-empty list; errors are a single Store built from an error
 * flag and a user-facing message. The fields response, formatData, con and returned hold state for
 * the call in progress and are overwritten by each execute.
 */
package com.weltevan.netspot.resthandlers;

import android.util.Log;

import com.weltevan.netspot.templates.Store;
import com.weltevan.netspot.userinfo.UserInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NearMeHandler {
    /**
     * Result of the current call; execute assigns a fresh list each time, so a list handed back
     * earlier is not added to by later calls.
     */
    List<Store> returned;
    /**
     * format returns this exact text on failure and execute detects it by string equality, so both
     * sides must keep using this constant.
     */
    private final String FORMATEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
    private final String JSONEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
    private final String TIMEOUTEXCEPTION = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
    private final String IOEXCEPTION = "Parece que no estás conectado a internet";
    private final String NEAR_ME_DIR = "https://api.hotspotfinder.example/getnearstores";
    /**
     * Connect timeout in milliseconds (10 s); setConnectTimeout bounds only connection setup, not
     * the wait for the reply.
     */
    private final int NEAR_ME_TIME_OUT = 10000;
    private final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private final int HTTP_OK = 200;

    //Constants for the server query values
    private final String CONSULT_ERROR = "error";
    private final String CONSULT_MESSAGE = "message";
    /**
     * Keys of each nested store object; decodeJsonSuccess reads all of them with strict getters,
     * so one missing key fails the whole reply with JSONException.
     */
    private final String NET_ESSID = "Net_ESSID";
    private final String NET_LATITUDE = "Net_Latitude";
    private final String NET_LONGITUDE = "Net_Longitude";
    private final String NET_NAME = "Net_Store";
    private final String USER_EMAIL = "User_Email";
    private final String USER_PASSWORD = "User_Password";
    /**
     * Form field names used by format to build the request body.
     */
    private final String USER_LATITUDE = "User_Latitude";
    private final String USER_LONGITUDE = "User_Longitude";
    private final String STORE_MESSAGE = "Store_Message";
    private final String STORE_ADDRESS = "Store_Address";
    private final String STORE_TIME = "Store_Schedule";
    private final String STORE_ID = "Store_Id";
    private final String STORE_IMAGE_URL = "Store_Image_URL";
    private final String STORE_TYPE = "Store_Type";


    /**
     * Count of top-level keys that are not stores (error and message); decodeJsonSuccess subtracts
     * it from the key count to get the number of stores.
     */
    private final int OUTBOUNDSOBJECTS = 2;

    /**
     * Set by attempConnection before each request; if the URL cannot be parsed, the assignment is
     * skipped and the field keeps its earlier value.
     */
    private URL postUrl;

    public NearMeHandler() {

    }

    /**
     * The coordinate arguments must be non-null, since URLEncoder.encode throws
     * NullPointerException on null and execute does not catch it.
     */
    public List<Store> execute(String userEmail, String userPassword, String userLatitude, String userLongitude) {
        attempConnection();
        formatData = format(userLatitude, userLongitude);

        // The list is created before the try so each catch can add its single error entry; if a
        // decoder throws midway, its partial list is dropped and this empty one receives the
        // error.
        returned = new ArrayList<>();

        // A format failure ends the call before any connection exists, so the finally block below
        // is not reached on this path.
        if(formatData.equals(FORMATEXCEPTION)) {
            Store returnedvalue = new Store("true", FORMATEXCEPTION);
            returned.add(returnedvalue);
            return returned;
        } else
        try {
            con = (HttpURLConnection) postUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setConnectTimeout(NEAR_ME_TIME_OUT);
            con.setRequestProperty("Content-Type", CONTENT_TYPE);
            con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

            OutputStream out = new BufferedOutputStream(con.getOutputStream());

            // URLEncoder output is plain ASCII, so the default charset of getBytes yields the same
            // bytes; closing the stream completes the request body.
            out.write(formatData.getBytes());
            out.flush();
            out.close();

            BufferedReader rd;
            String line;
            int responseCode;

            // Reading the status sends the request if it has not gone yet and blocks until the
            // server answers.
            responseCode = con.getResponseCode();

            // getInputStream throws IOException for error statuses, so any non-200 reply is read
            // from the error stream; that can be null, and then an empty stream is read, which
            // later fails decoding with JSONException instead of a NullPointerException.
            if (responseCode == HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }


            // Each line overwrites response, so only the last line of the body is decoded; an
            // empty body leaves the empty string, which JSONObject rejects, giving the
            // JSONEXCEPTION message.
            response = "";
            while ((line = rd.readLine()) != null) {
                response = line;
            }
            rd.close();

            if (responseCode == HTTP_OK) {
                returned = decodeJsonSuccess(response);
                return returned;
            } else {
                returned = decodeJsonFail(response);
                return returned;
            }
        } catch (SocketTimeoutException e) {
            Store returnedvalue = new Store("true", TIMEOUTEXCEPTION);
            returned.add(returnedvalue);
            return returned;
        } catch (IOException e) {
            e.printStackTrace();
            Store returnedvalue = new Store("true", IOEXCEPTION);
            returned.add(returnedvalue);
            return returned;
        } catch (JSONException e) {
            e.printStackTrace();
            Store returnedvalue = new Store("true", JSONEXCEPTION);
            returned.add(returnedvalue);
            return returned;
        }finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Example: a reply with error, message and keys "0" to "2" has length 5, so the loop runs for
     * i = 0, 1, 2 and returns three Stores, each also carrying the top-level error and message. A
     * reply with only error and message has length 2 and yields one Store holding just those two
     * values.
     */
    private List<Store> decodeJsonSuccess(String response) throws JSONException {
        List<Store> decoded = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);

        // Both top-level keys are required even on success; a missing one throws JSONException
        // back to execute.
        String consultError = jsonObject.getString(CONSULT_ERROR);
        String consultMessage = jsonObject.getString(CONSULT_MESSAGE);

        if(jsonObject.length() > OUTBOUNDSOBJECTS) {
            //Not the empty array
            //Besides error and message, each store sits under its index as key
             for(int i = 0; i< jsonObject.length()-OUTBOUNDSOBJECTS;i++ ) {

                // Keys must run from "0" without gaps: stores under "0" and "2" give length 4, i
                // reaches 1, and the missing "1" throws JSONException; an extra top-level key
                // shifts the count the same way.
                JSONObject jsonObjectSub = jsonObject.getJSONObject(""+i);

                 //Extracting Store data Json
                 String storeName = jsonObjectSub.getString(NET_NAME);
                 String storeESSID = jsonObjectSub.getString(NET_ESSID);
                 Double storeLatitude = jsonObjectSub.getDouble(NET_LATITUDE);
                 Double storeLongitude = jsonObjectSub.getDouble(NET_LONGITUDE);
                 String storeMessage = jsonObjectSub.getString(STORE_MESSAGE);
                 String storeAddress = jsonObjectSub.getString(STORE_ADDRESS);
                 String storeSchedule = jsonObjectSub.getString(STORE_TIME);
                 String storeImageURL = jsonObjectSub.getString(STORE_IMAGE_URL);
                 String storeType = jsonObjectSub.getString(STORE_TYPE);
                 int storeId = jsonObjectSub.getInt(STORE_ID);



                 decoded.add(new Store(storeImageURL, storeName, storeESSID, storeMessage, consultError, consultMessage, storeLatitude, storeLongitude, storeAddress, storeSchedule, storeId, storeType));
             }
        } else {

            Log.e("jsonArray", "Empty Array");


            decoded.add(new Store(consultError, consultMessage));

        }
        return  decoded;
    }

    /**
     * A non-200 reply must still be a JSON object with error and message; any other content, an
     * empty body included, throws JSONException.
     */
    private List<Store> decodeJsonFail(String response) throws JSONException {
        List<Store> decoded = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString(CONSULT_ERROR);
        String consultMessage = jsonObject.getString(CONSULT_MESSAGE);

        decoded.add(new Store(consultError, consultMessage));

        return decoded;
    }


    /**
     * The URL comes from RestConstants.NEAR_ME_DIR on each call; a MalformedURLException is only
     * printed.
     */
    private void attempConnection() {
        try {
            postUrl = new URL(RestConstants.NEAR_ME_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: latitude "40.4" and longitude "-3.7" give User_Latitude=40.4&User_Longitude=-3.7,
     * because URLEncoder keeps digits, '.' and '-', while a space would become '+'. The catch only
     * meets UnsupportedEncodingException, which UTF-8 cannot raise because every Java platform
     * supports it.
     */
    private String format(String userLatitude, String userLongitude) {
        String formatted;
        try {
            formatted = USER_LATITUDE + "=" + URLEncoder.encode(userLatitude, "UTF-8")
                    + "&" + USER_LONGITUDE + "=" + URLEncoder.encode(userLongitude, "UTF-8");
        } catch(IOException e){
            e.printStackTrace();
            formatted = FORMATEXCEPTION;
        }
        return formatted;
    }

    /**
     * Per-call state passed between the steps of execute; each call overwrites it.
     */
    String response;
    String formatData;
    HttpURLConnection con;
}
