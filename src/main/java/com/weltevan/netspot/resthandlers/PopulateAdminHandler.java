/*
 * Sends a user's credentials together with a network's ESSID, BSSID, password and coordinates to a
 * remote endpoint and returns the reply's error and message as one ConsultCheck. execute gets the
 * URL from attempConnection, builds the seven-field form body with format, posts it with a connect
 * timeout taken from RestConstants, and picks decodeJsonSuccess or decodeJsonFail by status code.
 * Both decoders read the same two keys, so the status mainly decides which stream is read. Local
 * failures, from encoding through timeouts to malformed replies, come back as a ConsultCheck with
 * error "true" and a user-facing message.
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

public class PopulateAdminHandler {

    public PopulateAdminHandler(){

    }

    /**
     * Every argument must be non-null, because URLEncoder.encode throws NullPointerException and
     * execute does not catch it; coordinates are sent as the given strings, with no range check.
     */
    public ConsultCheck execute(String userEmail, String userPassword, String netESSID, String netBSSID, String netPassword, String netLatitude, String netLongitude){
        attempConnection();
        formatData = format( userEmail,  userPassword, netESSID,  netBSSID,  netPassword,  netLatitude,  netLongitude);

        // Detects the failure text from format by exact string equality; this return happens
        // before the try, so no connection is opened or closed.
        if(formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            return returned;

        } else try {
            con = (HttpURLConnection) postUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // setConnectTimeout takes milliseconds, and a value of 0 would mean waiting without
            // limit.
            con.setConnectTimeout(RestConstants.POPULATE_ADMIN_TIME_OUT);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

            OutputStream out = new BufferedOutputStream(con.getOutputStream());



            // The encoded body is ASCII, so getBytes produces the same bytes whatever the default
            // charset; closing the stream ends the request body.
            out.write(formatData.getBytes());
            out.flush();
            out.close();

            BufferedReader rd;
            String line;
            int responseCode;

            responseCode = con.getResponseCode();

            // getInputStream throws IOException on error statuses, hence the error stream for
            // non-200; a null error stream is replaced by an empty one, whose empty reply fails
            // decoding with JSONException.
            if(responseCode == 200){
                rd =  new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }


            // Each line replaces the previous one, so only the last line of the body reaches the
            // decoder.
            response = "";
            while ((line = rd.readLine()) != null) {
                response = line;
            }
            rd.close();

            if(responseCode == 200){
                returned = decodeJsonSuccess(response);
                return returned;
            } else{
                returned = decodeJsonFail(response);
                return returned;
            }


        }catch(SocketTimeoutException e) {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            return returned;
        } catch(IOException e) {
            e.printStackTrace();
            returned = new ConsultCheck("true", "Parece que no estás conectado a internet");
            return returned;
        } catch(JSONException e){
            e.printStackTrace();
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            return returned;
        } finally {
            // Runs for each exit from the try, returns included, and frees the connection.
            if(con != null){
                con.disconnect();
            }
        }
    }

    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * Non-200 replies still need a JSON object with error and message; anything else throws
     * JSONException, which execute turns into the generic message.
     */
    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * A MalformedURLException is only printed, and postUrl keeps its earlier value.
     */
    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.POPULATE_ADMIN_DIR);
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
    }

    /**
     * Example: ESSID "My Net", BSSID "aa:bb" and latitude "40.4" encode to Net_ESSID=My+Net,
     * Net_BSSID=aa%3Abb and Net_Latitude=40.4; the seven pairs are joined with '&' in parameter
     * order. The catch only meets UnsupportedEncodingException, which UTF-8 never raises.
     */
    private String format(String userEmail, String userPassword, String netESSID, String netBSSID, String netPassword
    , String netLatitude, String netLongitude){
        String formatted;
        try{
            formatted =  "User_Email"+"=" + URLEncoder.encode(userEmail,"UTF-8") + "&"
                    + "User_Password" + "=" + URLEncoder.encode(userPassword, "UTF-8")+ "&"
                    + "Net_ESSID" + "=" + URLEncoder.encode(netESSID, "UTF-8")+ "&"
                    + "Net_BSSID" + "=" + URLEncoder.encode(netBSSID, "UTF-8")+ "&"
                    + "Net_Password" + "=" + URLEncoder.encode(netPassword, "UTF-8")+ "&"
                    + "Net_Latitude" + "=" + URLEncoder.encode(netLatitude, "UTF-8")+ "&"
                    + "Net_Longitude" + "=" + URLEncoder.encode(netLongitude, "UTF-8");
        } catch(IOException e){
            e.printStackTrace();
            formatted = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
        return formatted;
    }

    /**
     * Per-call state; each execute overwrites these fields.
     */
    private URL postUrl;
    ConsultCheck returned;
    String response;
    String formatData;
    HttpURLConnection con;

}
