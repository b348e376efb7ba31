/*
 * Fetches one store's profile with a GET to STORE_PROFILE_DIR followed by the store id, and
 * decodes the JSON reply into a Store. UserInfo.USER_API_KEY is sent as the Authorization header.
 * No body is written; the id travels in the path. As in the other handlers, a 200 status picks
 * decodeJsonSuccess, which also reads a nested seven-day schedule, and any other status picks
 * decodeJsonFail. Timeouts, I/O errors and unparsable replies return the two-argument Store with
 * error "true". Both decoders write the raw reply to the Android log at error level.
 */
package com.weltevan.netspot.resthandlers;

import android.util.Log;

import com.weltevan.netspot.templates.Store;
import com.weltevan.netspot.userinfo.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProfileHandler {
    private URL getUrl;
    String formatData;
    String response;
    private final int OUTBOUNDSOBJECTS = 2;
    HttpURLConnection con = null;
    Store returned;

    public StoreProfileHandler() {

    }

    public Store execute(int storeId) {

        int responseCode;
        BufferedReader rd;
        String line;

        // Must run first because it sets getUrl, which openConnection uses on the next line.
        attempConnection(storeId);

        try {
            con = (HttpURLConnection) getUrl.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            // A literal 10000 ms rather than a RestConstants field, so changing the shared
            // timeouts does not affect this request.
            con.setConnectTimeout(10000);
            con.setRequestProperty("Content-Type", RestConstants.CONTENT_TYPE);
            // Reads the static UserInfo.USER_API_KEY at call time, so the request sends whichever
            // key is stored there when execute runs.
            con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

            responseCode = con.getResponseCode();

            if (responseCode == RestConstants.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                // As in the POST handlers, a missing error stream becomes an empty reply, which
                // fails to parse and returns the JSONEXCEPTION message.
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }

            // Only the last line of the body is kept
            response = "";
            while ((line = rd.readLine()) != null) {
                response = line;
            }

            rd.close();

            if (responseCode == RestConstants.HTTP_OK) {
                returned = decodeJsonSuccess(response);
            } else {
                returned = decodeJsonFail(response);
            }
            return returned;
        } catch (SocketTimeoutException e) {
            returned = new Store("true", RestConstants.TIMEOUTEXCEPTION);
            return returned;
        } catch (IOException e) {
            e.printStackTrace();
            returned = new Store("true", RestConstants.IOEXCEPTION);
            return returned;
        } catch (JSONException e) {
            e.printStackTrace();
            returned = new Store("true", RestConstants.JSONEXCEPTION);
            return returned;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Needs nine string keys plus a Store_Schedule object holding seven day keys. Any one missing
     * throws JSONException, and the result becomes the JSONEXCEPTION failure.
     */
    private Store decodeJsonSuccess(String response) throws JSONException {
        Store decoded;
        String storeImageURL, storeName, storeType, storeBio, storeMessage,
                storePhone, storeWeb, storeFB, storeAddress,
                consultError, consultMessage;
        String[] storeSchedule;

        JSONObject jsonObject = new JSONObject(response);
        // Logged after parsing succeeds but before any key is read, so a reply that later fails on
        // a missing key still appears in the log.
        Log.e("response11", response);
        storeImageURL = jsonObject.getString(RestConstants.STORE_IMAGE_URL);
        storeName = jsonObject.getString(RestConstants.STORE_NAME);
        storeType = jsonObject.getString(RestConstants.STORE_TYPE);
        storeBio = jsonObject.getString(RestConstants.STORE_BIO);
        storeMessage = jsonObject.getString(RestConstants.STORE_MESSAGE);
        storePhone = jsonObject.getString(RestConstants.STORE_PHONE);
        storeWeb = jsonObject.getString(RestConstants.STORE_WEB);
        storeAddress = jsonObject.getString(RestConstants.STORE_ADDRESS);
        storeFB = jsonObject.getString(RestConstants.STORE_FB);
        // This literal key equals RestConstants.STORE_TIME.
        JSONObject storeScheduleObject  = jsonObject.getJSONObject("Store_Schedule");
        // The array's order is fixed here: index 0 is Monday through index 6, Sunday.
        storeSchedule = new String[]{storeScheduleObject.getString(RestConstants.STORE_MONDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_TUESDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_WEDNESDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_THURSDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_FRIDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_SATURDAY),
                                     storeScheduleObject.getString(RestConstants.STORE_SUNDAY)};
        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);
        Log.e("consulterror11", consultError);
        decoded = new Store(storeImageURL, storeName, storeType , storeBio ,
                            storeMessage , storePhone , storeWeb , storeFB , storeAddress,
                            storeSchedule , consultError , consultMessage);

        return decoded;
    }

    private Store decodeJsonFail(String response) throws JSONException {
        Store decoded;
        String consultError, consultMessage;

        JSONObject jsonObject = new JSONObject(response);
        // Like the success path, the reply is logged only once it has parsed as JSON.
        Log.e("response", response);
        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);

        decoded = new Store(consultError, consultMessage);

        return decoded;
    }

    private void attempConnection(int storeId) {

        try {
            // Rebuilt on each call because the path depends on the id: storeId 42 gives
            // STORE_PROFILE_DIR + "/42", and -5 gives "/-5".
            getUrl = new URL(RestConstants.STORE_PROFILE_DIR + "/" + storeId);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
