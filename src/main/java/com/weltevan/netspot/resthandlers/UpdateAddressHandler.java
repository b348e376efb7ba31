/*
 * Posts a user's email and address as a form to RestConstants.UPDATE_ADDRESS_DIR and turns the
 * JSON reply into a ConsultCheck. execute runs attempConnection to set postUrl, then format to
 * build the body, then sends the request and decodes the reply's "error" and "message" fields for
 * any status. Timeouts, I/O and JSON failures become a ConsultCheck with error value "true" and a
 * Spanish message. The fields are per-call state overwritten by each execute, so one instance
 * should not serve two calls at once.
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

public class UpdateAddressHandler {

    HttpURLConnection con;
    private URL postUrl;
    String formatData;
    String response;
    ConsultCheck returned;

    public ConsultCheck execute(String userEmail, String userAddress) {
        attempConnection();
        formatData = format(userEmail, userAddress);
        // The comparison matches only format's failure text. A real body begins with
        // "User_Email=", so on a match the request is skipped.
        if (!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                this.con = (HttpURLConnection) this.postUrl.openConnection();
                this.con.setDoInput(true);
                this.con.setDoOutput(true);
                this.con.setRequestMethod("POST");
                // The timeout allows 10000 ms, that is 10 seconds, to connect and limits nothing
                // after that. A timeout surfaces as the SocketTimeoutException caught below.
                this.con.setConnectTimeout(10000);
                this.con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);
                OutputStream out = new BufferedOutputStream(this.con.getOutputStream());
                // The URL-encoded body holds only ASCII, so the default charset used by getBytes
                // does not change the bytes sent.
                out.write(formatData.getBytes());
                out.flush();
                out.close();
                int responseCode = this.con.getResponseCode();
                BufferedReader rd;
                if (responseCode == 200) {
                    rd = new BufferedReader(new InputStreamReader(this.con.getInputStream()));
                } else {
                    // getErrorStream can be null for a non-200 reply. The empty substitute leaves
                    // response as "", which makes the JSON parse throw and return the generic
                    // message.
                    rd = new BufferedReader(new InputStreamReader(this.con.getErrorStream() != null ? this.con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }
                String line;
                response = "";
                // Only the last line read survives, so a reply spread over several lines loses all
                // but its final line.
                while ((line = rd.readLine()) != null) {
                    response = line;
                }
                rd.close();
                // Error replies are decoded the same way as successes, so the server's own message
                // reaches the caller.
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
        // A missing "error" or "message" key makes getString throw, which execute turns into the
        // generic message.
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * Identical parsing to decodeJsonSuccess, so both status branches in execute expect the same
     * two fields.
     */
    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * A malformed configured address is only logged, leaving postUrl at its previous value.
     */
    private void attempConnection() {
        try {
            postUrl = new URL(RestConstants.UPDATE_ADDRESS_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is encoded with URLEncoder in UTF-8. For example, address "Calle 5, 2º" becomes
     * "User_Address=Calle+5%2C+2%C2%BA", with a space as "+", the comma as %2C and º as its two
     * UTF-8 bytes.
     */
    private String format(String userEmail, String userAddress) {
        String message;
        try {
            message = "User_Email=" +
                    URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Address=" +
                    URLEncoder.encode(userAddress, "UTF-8");
        } catch (IOException e) {
            // UTF-8 support is required of every JVM, so this branch is not expected to run. Its
            // text is the marker that execute checks.
            e.printStackTrace();
            message = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
        return message;
    }
}
