/*
 * Fetches the networks the user administers from the admin-nets endpoint and returns them as Net
 * objects. execute posts the URL-encoded credentials, reads the reply and hands it to
 * decodeJsonSuccess for HTTP 200 or to decodeJsonFail otherwise. The reply is one object whose
 * "error" and "message" keys sit beside entries keyed "0", "1" and so on. When there are no nets,
 * or a caught failure occurs, the list holds a single Net that carries only an error flag and
 * message.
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

public class AdminNetsHandler {

    private URL postUrl;
    HttpURLConnection con;
    String response;
    List<Net> returned;
    String formatData;

    // "error" and "message" keys that sit beside the numbered net entries
    private final int OUTBOUNDSOBJECTS = 2;

    public List<Net> execute(String userEmail, String userPassword){

        attempConnection();

        formatData = format(userEmail, userPassword);
        // A fresh list on each call means the catch blocks below add their single error entry to
        // an empty list, not to an earlier result.
        returned = new ArrayList<>();
        if(!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setConnectTimeout(RestConstants.ADMIN_NETS_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //API KEY
                con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());

                out.write(formatData.getBytes());
                out.flush();
                out.close();

                BufferedReader rd;
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
                    // A missing error stream is replaced by an empty stream, so response ends up
                    // empty and JSON parsing fails into the generic message.
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }

                String line;
                response = "";
                // Only the last line read is kept as the JSON text.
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
                // Must precede the IOException catch because a timeout is an IOException too.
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

    /**
     * Each numbered entry becomes a Net built from the fields read below plus the top-level error
     * and message, so every element repeats the same status.
     */
    private List<Net> decodeJsonSuccess(String response) throws JSONException {

        List<Net> decoded = new ArrayList<>();

        JSONObject jsonObject;
        String consultError;
        String consultMessage;

        String netESSID;
        String netBSSID;
        String netPassword;
        Double netLatitude;
        Double netLongitude;
        int netAdded;
        String netDisturb;

        jsonObject = new JSONObject(response);

        consultError = jsonObject.getString("error");
        consultMessage = jsonObject.getString("message");


        // Counting keys gives the number of entries: a reply with error, message, "0", "1" and "2"
        // has length 5, so the loop reads indices 0 to 2. Every other key must therefore be a
        // consecutive index from 0, or getJSONObject throws at the gap.
        if (jsonObject.length() > OUTBOUNDSOBJECTS) {
            for (int i = 0; i < jsonObject.length() - OUTBOUNDSOBJECTS; ++i) {

                JSONObject jsonObjectSub = jsonObject.getJSONObject("" + i);

                netESSID = (jsonObjectSub.getString("Net_ESSID"));
                netBSSID = (jsonObjectSub.getString("Net_BSSID"));
                netPassword = (jsonObjectSub.getString("Net_Password"));
                // Coordinates and Net_Added are read as numbers; a value that cannot be converted
                // throws JSONException, and execute replaces the whole result with the generic
                // error.
                netLatitude = (jsonObjectSub.getDouble("Net_Latitude"));
                netLongitude = (jsonObjectSub.getDouble("Net_Longitude"));
                netAdded = (jsonObjectSub.getInt("Net_Added"));
                netDisturb = (jsonObjectSub.getString("Not_Disturb"));

                decoded.add( new Net(netESSID, netBSSID,
                        consultError, consultMessage, netPassword, netAdded,
                        netLatitude, netLongitude, netDisturb));

            }


        } else {
            // With only error and message present, a single status-only Net tells the caller there
            // are no entries.
            Log.e("jsonArray", "Empty Array");
            decoded.add( new Net(consultError, consultMessage));
        }
        return decoded;
    }

    /**
     * A non-200 reply yields exactly one status-only Net.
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
            postUrl = new URL(RestConstants.ADMIN_NETS_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the credentials are sent, each UTF-8 URL-encoded; an encoding failure returns the
     * shared text that execute checks for.
     */
    private String format(String userEmail, String userPassword) {
        try {
            return "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") + "&" +
                    "User_Password=" + URLEncoder.encode(userPassword, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
    }

}
