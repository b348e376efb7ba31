/*
 * Posts a single email address to a remote endpoint and returns the reply's error and message as
 * one ConsultCheck. execute resolves the URL through attempConnection, encodes the email with
 * format, sends it with a connect timeout from RestConstants, and decodes the last line of the
 * reply as JSON. Encoding failures, timeouts, other I/O errors and malformed replies are turned
 * into a ConsultCheck with error "true" and a user-facing message instead of being thrown.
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

public class ResendMailHandler {

    public ResendMailHandler(){

    }

    /**
     * userEmail must be non-null; URLEncoder.encode throws NullPointerException on null, and
     * nothing here catches it.
     */
    public ConsultCheck execute(String userEmail){
        attempConnection();
        formatData = format( userEmail);


        // The literal must equal the failure text of format exactly; returning here happens before
        // the try, so the finally block does not run.
        if(formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            return returned;

        } else try {
            con = (HttpURLConnection) postUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // Connect timeout in milliseconds, bounding only connection setup; 0 would mean no
            // limit.
            con.setConnectTimeout(RestConstants.RESEND_MAIL_TIME_OUT);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

            OutputStream out = new BufferedOutputStream(con.getOutputStream());

            out.write(formatData.getBytes());
            out.flush();
            out.close();

            BufferedReader rd;
            String line;
            int responseCode;

            responseCode = con.getResponseCode();

            // Non-200 statuses make getInputStream throw, so the error stream is read, or an empty
            // stream when that is null, which then fails decoding with JSONException.
            if(responseCode == 200){
                rd =  new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }


            // Only the final line is kept, so a reply spread over several lines is decoded from
            // its last line alone.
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
            // Executed on every exit from the try, returns included, to release the connection.
            if(con != null){
                con.disconnect();
            }
        }
    }

    /**
     * Both decoders require the error and message keys; a missing key or non-JSON text throws
     * JSONException back to execute.
     */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * A MalformedURLException from RESEND_MAIL_DIR is only printed, leaving postUrl unchanged.
     */
    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.RESEND_MAIL_DIR);
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
    }

    private String format( String userEmail){
        String formatted;
        try{
            formatted =  "User_Email"+"=" + URLEncoder.encode(userEmail,"UTF-8");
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
