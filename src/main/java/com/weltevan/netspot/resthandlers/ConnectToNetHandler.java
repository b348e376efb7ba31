/*
 * Asks the connect-to-net endpoint for access to a network and returns the reply as a list of Net
 * objects. The request carries the user's credentials and name plus the network's BSSID, security
 * type and ESSID. execute posts the URL-encoded form, keeps the last line of the reply and decodes
 * it according to the status code. In a successful reply each numbered entry holds either the
 * network password, tagged NET_ADDED, or an admin's GCM id, tagged NET_NOT_ADDED. Caught failures
 * and replies without entries yield a single Net carrying only an error flag and message.
 */
package com.weltevan.netspot.resthandlers;

import android.util.Log;

import com.weltevan.netspot.templates.Net;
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

public class ConnectToNetHandler {

    private URL postUrl;
    HttpURLConnection con;
    String response;
    List<Net> returned;
    String formatData;

    // "error" and "message" keys that sit beside the numbered entries
    private final int OUTBOUNDSOBJECTS = 2;
    /**
     * Passed into Net so callers can tell whether an entry carries the password (1) or the admin's
     * GCM id (0).
     */
    private final int NET_ADDED = 1;
    private final int NET_NOT_ADDED = 0;


    public List<Net> execute(String userEmail, String userPassword, String netBSSID, String netSecurity,
                             String netESSID, String userName){

        attempConnection();

        formatData = format(userEmail, userPassword,
                netBSSID, netSecurity, netESSID, userName);
        // Reset before the request so the catch blocks append their single error entry to an empty
        // list.
        returned =  new ArrayList<>();
        if(!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setConnectTimeout(RestConstants.CONNECT_TO_NET_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //API KEY
                con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());

                // URL-encoded text is ASCII, so the default charset does not alter it.
                out.write(formatData.getBytes());
                out.flush();
                out.close();

                BufferedReader rd;
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
                    // Without an error stream an empty one is read, response stays empty, and the
                    // decoder's JSONException produces the generic message.
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }

                String line;
                response = "";
                // Each line overwrites response, so only the last one is decoded.
                while ((line = rd.readLine()) != null) {
                    response = line;
                }

                rd.close();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    returned = decodeJsonSuccess(response);
                } else {
                    returned = decodeJsonFail(response);
                }
            } catch (SocketTimeoutException e) {
                // Caught before IOException, its superclass, so the timeout message stays distinct
                // from the offline one.
                returned.add(new Net("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde"));
            } catch (IOException e) {
                e.printStackTrace();
                returned.add(new Net("true", "Parece que no estás conectado a internet"));
            } catch (JSONException e) {
                e.printStackTrace();
                returned.add(new Net("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde"));
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        } else{
            returned.add(new Net("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde"));
        }

        return returned;
    }

    private List<Net> decodeJsonSuccess(String response) throws JSONException {
        List<Net> decoded = new ArrayList<>();

        JSONObject jsonObject;
        String consultError;
        String consultMessage;

        jsonObject = new JSONObject(response);

        consultError = jsonObject.getString("error");
        consultMessage = jsonObject.getString("message");

        // Entries are counted as all keys minus error and message, so length 4 means entries "0"
        // and "1". The indices must run from 0 without gaps, since getJSONObject throws on a
        // missing key.
        if (jsonObject.length() > OUTBOUNDSOBJECTS) {
            for (int i = 0; i < jsonObject.length() - OUTBOUNDSOBJECTS; ++i) {

                JSONObject jsonObjectSub = jsonObject.getJSONObject("" + i);

                // An entry carries either the net password or, failing that, the admin's GCM id
                try {
                    String netPassword = (jsonObjectSub.getString("Net_Password"));
                    // This call and the one in the catch put the int in different argument
                    // positions, so Java picks a different Net overload for each kind of entry.
                    decoded.add(new Net(netPassword, NET_ADDED, consultError, consultMessage));
                }catch (Exception e){
                    // If User_GCM is missing too, the JSONException leaves this method, and
                    // execute replaces the whole result with the generic message.
                    String netAdminGCM = (jsonObjectSub.getString("User_GCM"));
                    decoded.add(new Net(netAdminGCM, consultError, consultMessage, NET_NOT_ADDED));
                }
            }

        } else {
            // With only error and message present, a single status-only Net carries the server's
            // status with no entries.
            Log.e("jsonArray", "Empty Array");
            decoded.add(new Net(consultError, consultMessage));
        }
        return decoded;
    }

    /**
     * Non-200 replies map to exactly one status-only Net.
     */
    private List<Net> decodeJsonFail(String response) throws JSONException {

        List<Net> decoded = new ArrayList<>();

        JSONObject jsonObject;
        String consultError;
        String consultMessage;

        jsonObject = new JSONObject(response);

        consultError = jsonObject.getString("error");
        consultMessage = jsonObject.getString("message");

        decoded.add(new Net(consultError, consultMessage));

        return decoded;
    }

    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.CONNECT_TO_NET_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the six fields as &-separated key=value pairs, each UTF-8 URL-encoded; an encoding
     * failure returns the text that execute compares against.
     */
    private String format(String userEmail, String userPassword, String netBSSID,
                          String netSecurity, String netESSID, String userName) {
        try {
            return "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") + "&" +
                    "User_Password=" + URLEncoder.encode(userPassword, "UTF-8") + "&" +
                    "Net_BSSID=" + URLEncoder.encode(netBSSID, "UTF-8") + "&" +
                    "Net_Security=" + URLEncoder.encode(netSecurity, "UTF-8") + "&" +
                    "Net_ESSID=" + URLEncoder.encode(netESSID, "UTF-8") + "&" +
                    "User_Name=" + URLEncoder.encode(userName, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
    }

}
