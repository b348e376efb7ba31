package com.weltevan.netspot.directions;

import com.google.android.gms.maps.model.LatLng;
import com.weltevan.netspot.resthandlers.RestConstants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//Asks the directions web API for a route and reads its points
public class GMapV2Direction {

    //The directions XML for a route from start to end by mode ("walking", "driving"), or null when it can't be had
    public Document getDocument(LatLng start, LatLng end, String mode) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(RestConstants.DIRECTIONS_GOOGLE_API_DIR
                    + "origin=" + start.latitude + "," + start.longitude
                    + "&destination=" + end.latitude + "," + end.longitude
                    + "&units=metric&mode=" + mode);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            InputStream in = con.getInputStream();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    //The points of the route's overview polyline; none when there is no route
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        if (doc == null) {
            return points;
        }
        NodeList overview = doc.getElementsByTagName("overview_polyline");
        if (overview.getLength() > 0) {
            String encoded = ((Element) overview.item(0)).getElementsByTagName("points").item(0).getTextContent();
            points.addAll(decodePoly(encoded));
        }
        return points;
    }

    //Encoded polyline format: each coordinate as a zigzag-encoded difference in 1e-5 degrees, 5 bits a character
    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
