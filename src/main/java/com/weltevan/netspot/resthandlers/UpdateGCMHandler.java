/*
 * Posts a user's email and a GCM value as a form to RestConstants.UPDATE_GCM_DIR and turns the
 * JSON reply into a ConsultCheck. execute calls attempConnection for postUrl, then format for the
 * body, then sends the request and decodes the "error" and "message" fields whatever the status
 * code. Timeouts, I/O and JSON failures are returned as a ConsultCheck with error value "true" and
 * a Spanish message. The fields carry state for a single call and are overwritten by the next one,
 * so an instance should not run two calls at once.
 */
package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.ConsultCheck;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGCMHandler {

    HttpURLConnection con;
    private URL postUrl;
    String formatData;
    String response;
    ConsultCheck returned;

    public ConsultCheck execute(String userEmail, String userGCM) {
        attempConnection();
        formatData = format(userEmail, userGCM);
        // Only format's failure text can match here, since a real body starts with "User_Email=";
        // a match skips the request.
        if (!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                this.con = (HttpURLConnection) this.postUrl.openConnection();
                this.con.setDoInput(true);
                this.con.setDoOutput(true);
                this.con.setRequestMethod("POST");
                // The request has 10000 ms to connect. Exceeding that throws
                // SocketTimeoutException, and no read timeout is set here.
                this.con.setConnectTimeout(10000);
                this.con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);
                OutputStream out = new BufferedOutputStream(this.con.getOutputStream());
                // URL encoding leaves only ASCII characters, so getBytes yields the same bytes
                // under the usual default charsets.
                out.write(formatData.getBytes());
                out.flush();
                out.close();
                int responseCode = this.con.getResponseCode();
                BufferedReader rd;
                if (responseCode == 200) {
                    rd = new BufferedReader(new InputStreamReader(this.con.getInputStream()));
                } else {
                    // When the error stream is null, the empty stream makes response "", and
                    // parsing "" throws JSONException, which becomes the generic message.
                    rd = new BufferedReader(new InputStreamReader(this.con.getErrorStream() != null ? this.con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }
                String line;
                response = "";
                // The loop keeps just the last line, so the server must send its JSON on a single
                // line.
                while ((line = rd.readLine()) != null) {
                    response = line;
                }
                rd.close();
                // Both status outcomes are decoded from the same fields, so server-side errors
                // keep their own message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    returned = decodeJsonSuccess(response);
                } else {
                    returned = decodeJsonFail(response);
                }
            } catch (SocketTimeoutException e) {
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Parece que no estás conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } finally {
                if (con != null) {
                    this.con.disconnect();
                }
            }
        } else {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
        }
        return returned;
    }

    /*
    * The server json response is built
    * with a field error and a field message.
    * */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        // getString throws when a key is absent, and execute catches that as a JSONException.
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * Same parsing as decodeJsonSuccess, so error replies must also carry "error" and "message".
     */
    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * A malformed address is only logged, and postUrl is then left as it was.
     */
    private void attempConnection() {
        try {
            postUrl = new URL(RestConstants.UPDATE_GCM_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is percent-encoded in UTF-8. For example, a GCM value "ab:c-d_e" becomes
     * "User_GCM=ab%3Ac-d_e", with ":" encoded and "-" and "_" kept.
     */
    private String format(String userEmail, String userGCM) {
        String message;
        try {
            message = "User_Email=" +
                    URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_GCM=" +
                    URLEncoder.encode(userGCM, "UTF-8");
        } catch (IOException e) {
            // Every JVM supports UTF-8, so this is not expected to run. The message also serves as
            // the marker that execute compares against.
            e.printStackTrace();
            message = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
        return message;
    }
}
