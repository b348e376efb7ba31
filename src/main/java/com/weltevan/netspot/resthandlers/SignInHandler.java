/*
 * Registers a user by posting eight form-encoded fields to REGISTER_DIR and builds a User from the
 * JSON reply. The flow matches the review request: attempConnection sets postUrl, format encodes
 * the body, the POST is sent and the last line of the reply is read. A 200 status then selects
 * decodeJsonSuccess and any other status selects decodeJsonFail. A successful reply yields a full
 * User including id and API key. Failure replies, encoding failures, timeouts, I/O errors and
 * unparsable replies all yield the two-argument User of an error flag and a message. No
 * Authorization header is sent, and per-call state is kept in the instance fields.
 */
package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.User;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SignInHandler {

    private URL postUrl;
    String formatData;
    String response;
    HttpURLConnection con = null;
    User returned;

    public SignInHandler() {}

    /**
     * Parameter order is name then email, the reverse of the review handler. format encodes each
     * value under its own key, so swapping arguments here swaps them on the wire.
     */
    public User execute(String userName, String userEmail,
                        String userPassword, String userAge,
                        String userGender, String userAddress,
                        String userGCM, String userAndroid) {

        int responseCode;
        BufferedReader rd;
        String line;

        attempConnection();

        formatData = format(userName, userEmail, userPassword, userAge, userGender, userAddress, userGCM, userAndroid);
        if(formatData.equals(RestConstants.FORMATEXCEPTION)) {
            returned = new User("true", RestConstants.FORMATEXCEPTION);
            return returned;
        } else {

            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // REGISTER_TIME_OUT is a mutable static, so whatever value it holds at this moment
                // applies.
                con.setConnectTimeout(RestConstants.REGISTER_TIME_OUT);
                // Unlike the review and store requests, no Authorization header is set; the API
                // key only arrives in the reply.
                con.setRequestProperty("Content-Type", RestConstants.CONTENT_TYPE);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                out.write(formatData.getBytes());
                out.flush();
                out.close();

                responseCode = con.getResponseCode();

                if (responseCode == RestConstants.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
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
                returned = new User("true", RestConstants.TIMEOUTEXCEPTION);
                return returned;
            } catch (IOException e) {
                e.printStackTrace();
                returned = new User("true", RestConstants.IOEXCEPTION);
                return returned;
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new User("true", RestConstants.JSONEXCEPTION);
                return returned;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    /**
     * A 200 reply must supply all eleven keys, including User_Id, User_Api_Key and User_GCM. A
     * single missing key throws JSONException, and the whole result becomes the JSONEXCEPTION
     * failure rather than a partial User.
     */
    private User decodeJsonSuccess(String response) throws JSONException {
        User decoded;
        String userId, userName, userAge, userGender, userAddress, userEmail,
                userPassword, userGCM, consultError, consultMessage, userApiKey;

        JSONObject jsonObject = new JSONObject(response);

        userId = jsonObject.getString(RestConstants.USER_ID);
        userName = jsonObject.getString(RestConstants.USER_NAME);
        userEmail = jsonObject.getString(RestConstants.USER_EMAIL);
        userPassword = jsonObject.getString(RestConstants.USER_PASSWORD);
        userAge = jsonObject.getString(RestConstants.USER_AGE);
        userGender = jsonObject.getString(RestConstants.USER_GENDER);
        userAddress = jsonObject.getString(RestConstants.USER_ADDRESS);
        userGCM = jsonObject.getString(RestConstants.USER_GCM);
        userApiKey = jsonObject.getString(RestConstants.USER_API_KEY);
        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);

        // Argument order is id, name, email, password, age, gender, address, GCM, API key, error,
        // message, which differs from the order of execute's parameters.
        decoded = new User(userId, userName, userEmail, userPassword, userAge, userGender,
                userAddress, userGCM, userApiKey, consultError, consultMessage);

        return decoded;
    }

    private User decodeJsonFail(String response) throws JSONException {
        User decoded;
        String consultError, consultMessage;

        JSONObject jsonObject = new JSONObject(response);

        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);

        // The same two-argument form that execute uses for local failures, so callers handle
        // server and local errors alike through the error and message values.
        decoded = new User(consultError, consultMessage);

        return decoded;
    }

    private void attempConnection() {

        try {
            postUrl = new URL(RestConstants.REGISTER_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userName, String userEmail, String userPassword,
                          String userAge, String userGender, String userAddress,
                          String userGCM, String userAndroid) {

        String argument = null;

        try {
            // Eight fields in fixed order, with User_Android last. For example, a password "a&b=c"
            // is sent as User_Password=a%26b%3Dc, so it cannot break the field layout.
            argument = RestConstants.USER_NAME +"=" + URLEncoder.encode(userName, "UTF-8") + "&"
                    + RestConstants.USER_EMAIL +"=" + URLEncoder.encode(userEmail, "UTF-8") + "&"
                    + RestConstants.USER_PASSWORD + "=" + URLEncoder.encode(userPassword, "UTF-8") + "&"
                    + RestConstants.USER_AGE + "=" + URLEncoder.encode(userAge, "UTF-8") + "&"
                    + RestConstants.USER_GENDER + "=" + URLEncoder.encode(userGender, "UTF-8") + "&"
                    + RestConstants.USER_ADDRESS + "=" + URLEncoder.encode(userAddress, "UTF-8") + "&"
                    + RestConstants.USER_GCM + "=" + URLEncoder.encode(userGCM, "UTF-8") + "&"
                    + RestConstants.USER_ANDROID+"=" + URLEncoder.encode(userAndroid, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Returns the message text itself, which execute detects by string equality.
            return RestConstants.FORMATEXCEPTION;
        }

        return argument;
    }
}
