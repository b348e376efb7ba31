/*
 * Posts a user's email and password together with a network BSSID to a remote endpoint and returns
 * the reply's error and message as one ConsultCheck. execute resolves the URL through
 * attempConnection, builds the form body with format, posts it, and decodes the last line of the
 * reply as JSON. Local failures are reported the same way, as a ConsultCheck whose error value is
 * "true" plus a user-facing message, so callers read a single object for every handled outcome.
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

public class NetExistHandler {

    public NetExistHandler(){

    }

    /**
     * All three arguments must be non-null, since URLEncoder.encode throws NullPointerException
     * and execute does not catch it.
     */
    public ConsultCheck execute(String userEmail, String userPassword, String netBSSID){
        attempConnection();
        formatData = format( userEmail,  userPassword, netBSSID);


        // This literal must match the failure text returned by format exactly, because the check
        // is plain string equality; returning here skips the finally block, as no connection was
        // opened.
        if(formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            return returned;

        } else try {
            con = (HttpURLConnection) postUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // Connect timeout in milliseconds; it bounds only connection setup.
            con.setConnectTimeout(10000);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

            OutputStream out = new BufferedOutputStream(con.getOutputStream());

            // URL-encoded text is ASCII, so the default charset of getBytes does not change the
            // bytes.
            out.write(formatData.getBytes());
            out.flush();
            out.close();

            BufferedReader rd;
            String line;
            int responseCode;

            responseCode = con.getResponseCode();

            // For non-200 statuses getInputStream throws IOException, so the error stream is read;
            // when that is null an empty stream is read, and the empty reply leads to a
            // JSONException.
            if(responseCode == 200){
                rd =  new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }


            response = "";
            // Only the last line survives the loop, so the JSON object has to arrive on the final
            // line of the body.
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
            // Reached from every exit of the try, returns included, so the connection is always
            // released once opened.
            if(con != null){
                con.disconnect();
            }
        }
    }

    /**
     * Success and failure replies are decoded alike; both need error and message keys or throw
     * JSONException.
     */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * Used for non-200 replies; an empty or non-JSON error body throws JSONException here.
     */
    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.NET_EXIST_DIR);
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
    }

    /**
     * Example: email "a b@x" becomes User_Email=a+b%40x and BSSID "aa:bb" becomes
     * Net_BSSID=aa%3Abb; the three pairs are joined with '&' in the order email, password, BSSID.
     */
    private String format(String userEmail, String userPassword, String netBSSID){
        String formatted;
        try{
            formatted =  "User_Email"+"=" + URLEncoder.encode(userEmail,"UTF-8") + "&"
                    + "User_Password" + "=" + URLEncoder.encode(userPassword, "UTF-8")+ "&"
                    + "Net_BSSID" + "=" + URLEncoder.encode(netBSSID, "UTF-8");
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
