/*
 * Posts a store review as a form-encoded body and turns the server's JSON reply into a
 * ConsultCheck holding an error flag and a message. execute sets postUrl through attempConnection
 * and encodes six fields through format. It then opens a POST with the caller's API key in the
 * Authorization header, writes the body and reads the reply. A 200 reply goes to decodeJsonSuccess
 * and any other status to decodeJsonFail; an encoding failure, timeout, I/O error or unparsable
 * reply instead yields a ConsultCheck with error "true" and a RestConstants message. The fields
 * formatData, response, con and returned are overwritten on each call, so one instance should not
 * serve two calls at once.
 */
package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.ConsultCheck;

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

public class SendReviewHandler {

    /**
     * Built from SEND_REVIEW_DIR by attempConnection at the start of each execute; it must be set
     * before openConnection.
     */
    private URL postUrl;
    String formatData;
    String response;
    HttpURLConnection con = null;
    ConsultCheck returned;

    public SendReviewHandler() {
    }

    public ConsultCheck execute(String userEmail, String userName,
                                  String storeId, String reviewSubject,
                                  String reviewRating, String reviewMessage,
                                  String userApiKey) {

        int responseCode;
        BufferedReader rd;
        String line;

        attempConnection();

        formatData = format(userEmail, userName, storeId, reviewSubject, reviewRating, reviewMessage);
        // format reports an encoding failure by returning the FORMATEXCEPTION text itself. When
        // the body equals that text, nothing is sent and that message goes back with error "true".
        if(formatData.equals(RestConstants.FORMATEXCEPTION)) {
            returned = new ConsultCheck("true", RestConstants.FORMATEXCEPTION);
            return returned;
        } else {

            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // Bounds only the time to establish the connection, 10000 ms. No read timeout is
                // set in this method, so the wait for the reply uses the connection's default.
                con.setConnectTimeout(RestConstants.SEND_REVIEW_TIME_OUT);
                con.setRequestProperty("Content-Type", RestConstants.CONTENT_TYPE);
                con.setRequestProperty("Authorization", userApiKey);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                // getBytes uses the platform charset, but after URL encoding the body is pure
                // ASCII, so the bytes are the same under any ASCII-compatible charset.
                out.write(formatData.getBytes());
                out.flush();
                out.close();

                responseCode = con.getResponseCode();

                if (responseCode == RestConstants.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
                    // A non-200 reply is read from the error stream, which can be null when there
                    // is no error body. An empty stream then leaves response as "", new
                    // JSONObject("") throws JSONException, and the caller gets the JSONEXCEPTION
                    // message.
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }

                // Only the last line of the body is kept
                response = "";
                // A one-line body such as {"error":"false","message":"ok"} parses whole. If the
                // JSON were split over several lines, only the final line would reach the decoder.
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
                returned = new ConsultCheck("true", RestConstants.TIMEOUTEXCEPTION);
                return returned;
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", RestConstants.IOEXCEPTION);
                return returned;
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", RestConstants.JSONEXCEPTION);
                return returned;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    /**
     * Both decoders need string values under error and message. A missing key makes getString
     * throw JSONException, which execute maps to JSONEXCEPTION.
     */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        ConsultCheck decoded;
        String consultError, consultMessage;

        JSONObject jsonObject = new JSONObject(response);

        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);

        decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }

    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        ConsultCheck decoded;
        String consultError, consultMessage;

        JSONObject jsonObject = new JSONObject(response);

        consultError = jsonObject.getString(RestConstants.CONSULT_ERROR);
        consultMessage = jsonObject.getString(RestConstants.CONSULT_MESSAGE);

        decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }

    private void attempConnection() {

        try {
            postUrl = new URL(RestConstants.SEND_REVIEW_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userName,
                          String storeId, String reviewSubject,
                          String reviewRating, String reviewMessage) {

        String argument = null;

        try {
            // Values are UTF-8 URL-encoded so that separators inside them cannot split fields: a
            // subject of "Good & cheap" is sent as Review_Subject=Good+%26+cheap. The rating
            // travels as the caller's string, unchecked.
            argument = RestConstants.USER_EMAIL +"=" + URLEncoder.encode(userEmail, "UTF-8") + "&"
                    + RestConstants.USER_NAME +"=" + URLEncoder.encode(userName, "UTF-8") + "&"
                    + RestConstants.STORE_ID +"=" + URLEncoder.encode(storeId, "UTF-8") + "&"
                    + RestConstants.REVIEW_SUBJECT +"=" + URLEncoder.encode(reviewSubject, "UTF-8") + "&"
                    + RestConstants.REVIEW_RATING +"=" + URLEncoder.encode(reviewRating, "UTF-8") + "&"
                    + RestConstants.REVIEW_MESSAGE+"=" + URLEncoder.encode(reviewMessage, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return RestConstants.FORMATEXCEPTION;
        }

        return argument;
    }
}
