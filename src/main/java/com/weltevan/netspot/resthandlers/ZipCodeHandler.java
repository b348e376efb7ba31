/*
 * execute builds the request URL from the two coordinates and makes a GET with a connect timeout.
 * On a 200 answer it reads the whole body and hands it to decodeJson, which walks the results,
 * their address components and each component's types. Any other status, an I/O failure or
 * malformed JSON gives an error ConsultCheck instead. con, response and returned are instance
 * fields that each call overwrites.
 */
package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.ConsultCheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the geocoding web API for the postal code at some coordinates. The message of the returned
 * ConsultCheck is that code, or "NULL" when none can be had; it never throws.
 */
public class ZipCodeHandler {

    private URL getUrl;
    HttpURLConnection con;
    String response;
    ConsultCheck returned;

    private final String NO_POSTAL_CODE = "NULL";

    public ConsultCheck execute(String latitude, String longitude) {

        attempConnection(latitude, longitude);

        try {
            con = (HttpURLConnection) getUrl.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setConnectTimeout(RestConstants.ZIP_CODE_TIME_OUT);

            int responseCode = con.getResponseCode();

            if (responseCode == RestConstants.HTTP_OK) {
                // The answer spans several lines, so all of them are kept
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    // readLine drops the line breaks, but JSON treats them as whitespace, so the
                    // joined text still parses.
                    body.append(line);
                }
                rd.close();
                response = body.toString();
                returned = decodeJson(response);
            } else {
                // Any status other than 200, such as 404 or 500, skips the body and gives the
                // error flag with "NULL".
                returned = new ConsultCheck("true", NO_POSTAL_CODE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            returned = new ConsultCheck("true", NO_POSTAL_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
            returned = new ConsultCheck("true", NO_POSTAL_CODE);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return returned;
    }

    /**
     * Takes the first address component typed "postal_code" among the results, best match first.
     */
    private ConsultCheck decodeJson(String response) throws JSONException {
        // This returns at the first hit: if the first result has no postal_code component and the
        // second has one whose long_name is "28013", the second's code is returned. No match at
        // all, or an empty results array, gives "NULL" with the error flag. A missing key throws
        // JSONException, which execute turns into that same result.
        JSONArray results = new JSONObject(response).getJSONArray("results");

        for (int i = 0; i < results.length(); i++) {
            JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
            for (int j = 0; j < components.length(); j++) {
                JSONArray types = components.getJSONObject(j).getJSONArray("types");
                for (int k = 0; k < types.length(); k++) {
                    if (types.getString(k).equals("postal_code")) {
                        return new ConsultCheck("false", components.getJSONObject(j).getString("long_name"));
                    }
                }
            }
        }
        return new ConsultCheck("true", NO_POSTAL_CODE);
    }

    private void attempConnection(String latitude, String longitude) {
        try {
            getUrl = new URL(RestConstants.ZIP_CODE_GOOGLE_API_DIR + "latlng=" + latitude + "," + longitude);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
