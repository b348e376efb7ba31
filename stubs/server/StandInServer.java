/*
 * For Google's web services, this stub answers only from the seeded stores and never checks a key
 * parameter. The real geocoding and directions APIs need a key and cover real addresses and roads.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's REST server, for the Google geocoding and directions web APIs and for
 * push delivery, none of which can be reached here. It listens on 127.0.0.1 (a port chosen at
 * start) and does their work on its own data, kept in memory: the users that register, the nets
 * registered by BSSID, the stores of seed-stores.json with their nets and images, the reviews, the
 * mails it would send and the pushes waiting for each token. Each endpoint reads the form fields
 * and the Authorization API key its handler sends and answers in the JSON shape that handler
 * decodes: "error" and "message", with numbered entries "0".."n-1" beside them for lists.
 */
public final class StandInServer {

    /** How far away a store still counts as near, in metres. */
    static final double NEAR_RADIUS = 1500;
    /** Beyond this distance no postal code is known, in metres. */
    static final double GEOCODE_RADIUS = 20000;
    /** Sender id on the pushes, as Play services gives it. */
    static final String PUSH_SENDER = "netspot-server";

    static final String NET_EXISTS = "La red está registrada";
    static final String NET_NOT_EXISTS = "La red no está registrada";
    static final String UNAUTHORIZED = "No tienes permiso para hacer esto";
    static final String MISSING_FIELDS = "Faltan datos en la petición";

    private static final String[] DAYS = {"Store_Sunday", "Store_Monday", "Store_Tuesday", "Store_Wednesday",
            "Store_Thursday", "Store_Friday", "Store_Saturday"};

    private final HttpServer http;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> nets = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> stores = new LinkedHashMap<>();
    private final List<String> reviews = new ArrayList<>();
    private final List<String> mails = new ArrayList<>();
    private final Map<String, JSONArray> pushes = new HashMap<>();
    private int nextUserId;
    private boolean down;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        reset();
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every user, net, review, mail and push, and seeds the stores and their nets again. */
    public synchronized void reset() {
        users.clear();
        nets.clear();
        stores.clear();
        reviews.clear();
        mails.clear();
        pushes.clear();
        nextUserId = 1;
        down = false;
        try (InputStream in = StandInServer.class.getResourceAsStream("seed-stores.json")) {
            JSONArray seed = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject store = seed.getJSONObject(i);
                stores.put(store.getInt("Store_Id"), store);
                JSONObject net = new JSONObject()
                        .put("Net_ESSID", store.getString("Net_ESSID"))
                        .put("Net_BSSID", store.getString("Net_BSSID"))
                        .put("Net_Password", store.getString("Net_Password"))
                        .put("Net_Latitude", store.getDouble("Store_Latitude"))
                        .put("Net_Longitude", store.getDouble("Store_Longitude"))
                        .put("Net_Added", 1)
                        .put("Not_Disturb", "false")
                        .put("Store_Id", store.getInt("Store_Id"));
                nets.put(net.getString("Net_BSSID"), net);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed-stores.json", e);
        }
    }

    /** While down, every request is answered 503 with no body, as by a server that is out of service. */
    public synchronized void down(boolean down) {
        this.down = down;
    }

    /** The user registered with this e-mail, as the server keeps it, or null. */
    public synchronized JSONObject user(String email) {
        return users.get(email);
    }

    /** The net registered with this BSSID, as the server keeps it, or null. */
    public synchronized JSONObject net(String bssid) {
        return nets.get(bssid);
    }

    /** The addresses of the mails sent so far. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    // ------------------------------------------------------------------------------- HTTP

    private static final class Reply extends Exception {
        final int status;
        final String body;
        final String type;

        Reply(int status, String body, String type) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (down) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
        }
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            String apiKey = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(path, form, apiKey);
            }
        } catch (Reply r) {
            reply = r;
        } catch (JSONException | RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] body;
        if (reply.type.startsWith("image/")) {
            body = image(reply.body);
        } else {
            body = reply.body.getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(body == null ? 404 : reply.status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private byte[] image(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("images/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, body.toString(), "application/json; charset=utf-8");
    }

    private static Reply ok(String message) throws JSONException {
        return json(new JSONObject().put("error", "false").put("message", message));
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", "true").put("message", message).toString(),
                    "application/json; charset=utf-8");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply route(String path, Map<String, String> form, String apiKey) throws Reply, JSONException {
        if (path.startsWith("/storeprofile/")) {
            return storeProfile(path.substring("/storeprofile/".length()), apiKey);
        }
        if (path.startsWith("/images/")) {
            return new Reply(200, path.substring("/images/".length()), "image/png");
        }
        switch (path) {
            case "/registeruser":
                return registerUser(form);
            case "/login":
                return login(form);
            case "/deleteuser":
                return deleteUser(form, apiKey);
            case "/resend":
                mails.add(keyHolder(form, apiKey).getString("User_Email"));
                return ok("Te hemos reenviado el correo de confirmación");
            case "/updategcm":
                keyHolder(form, apiKey).put("User_GCM", required(form, "User_GCM"));
                return ok("Token actualizado");
            case "/updateaddress":
                keyHolder(form, apiKey).put("User_Address", required(form, "User_Address"));
                return ok("Dirección actualizada");
            case "/isnetregistered":
                account(form, apiKey);
                return ok(nets.containsKey(required(form, "Net_BSSID")) ? NET_EXISTS : NET_NOT_EXISTS);
            case "/populateadmin":
                return registerNet(form, apiKey, 0);
            case "/addnet":
                return registerNet(form, apiKey, 1);
            case "/unregisternet":
                nets.remove(administered(form, apiKey).getString("Net_BSSID"));
                return ok("La red se ha eliminado de Netspot");
            case "/adminnets":
                return adminNets(form, apiKey);
            case "/admindisturb":
                return adminDisturb(form, apiKey);
            case "/deleteadmin":
                JSONObject net = administered(form, apiKey);
                nets.remove(net.getString("Net_BSSID"));
                return ok("Ya no eres administrador de " + net.getString("Net_ESSID"));
            case "/connecttonet":
                return connectToNet(form, apiKey);
            case "/manageconnection":
                return manageConnection(form);
            case "/getnearstores":
                return nearStores(form, apiKey);
            case "/getnearstorenets":
                return nearStoreNets(form, apiKey);
            case "/sendreview":
                return sendReview(form, apiKey);
            case "/maps/api/geocode/json":
                return geocode(form);
            case "/maps/api/directions/xml":
                return directions(form);
            case "/push":
                JSONArray waiting = pushes.remove(required(form, "token"));
                return new Reply(200, (waiting == null ? new JSONArray() : waiting).toString(), "application/json; charset=utf-8");
            default:
                throw error(404, "No existe " + path);
        }
    }

    // ------------------------------------------------------------------------------- users

    private static String required(Map<String, String> form, String field) throws Reply {
        String value = form.get(field);
        if (value == null || value.isEmpty()) {
            throw error(400, MISSING_FIELDS);
        }
        return value;
    }

    private static JSONObject userFields(JSONObject user, String message) throws JSONException {
        JSONObject body = new JSONObject();
        for (String field : new String[]{"User_Id", "User_Name", "User_Email", "User_Password", "User_Age",
                "User_Gender", "User_Address", "User_GCM", "User_Api_Key"}) {
            body.put(field, user.get(field));
        }
        return body.put("error", "false").put("message", message);
    }

    private Reply registerUser(Map<String, String> form) throws Reply, JSONException {
        JSONObject user = new JSONObject();
        for (String field : new String[]{"User_Name", "User_Email", "User_Password", "User_Age", "User_Gender",
                "User_Address", "User_GCM"}) {
            user.put(field, required(form, field));
        }
        if (users.containsKey(user.getString("User_Email"))) {
            throw error(409, "Ya existe una cuenta con este correo");
        }
        user.put("User_Id", String.valueOf(nextUserId++));
        user.put("User_Api_Key", UUID.randomUUID().toString().replace("-", ""));
        users.put(user.getString("User_Email"), user);
        return json(userFields(user, "Te has registrado en Netspot"));
    }

    private Reply login(Map<String, String> form) throws Reply, JSONException {
        JSONObject user = users.get(required(form, "User_Email"));
        if (user == null || !user.getString("User_Password").equals(required(form, "User_Password"))) {
            throw error(401, "El correo o la contraseña no son correctos");
        }
        user.put("User_GCM", required(form, "User_GCM"));
        return json(userFields(user, "Has iniciado sesión"));
    }

    /** The user the API key belongs to, when it is the one the form names. */
    private JSONObject keyHolder(Map<String, String> form, String apiKey) throws Reply, JSONException {
        JSONObject user = users.get(required(form, "User_Email"));
        if (user == null || !user.getString("User_Api_Key").equals(apiKey)) {
            throw error(401, UNAUTHORIZED);
        }
        return user;
    }

    /** The user named by the form, when its password and the API key are right. */
    private JSONObject account(Map<String, String> form, String apiKey) throws Reply, JSONException {
        JSONObject user = keyHolder(form, apiKey);
        if (!user.getString("User_Password").equals(form.get("User_Password"))) {
            throw error(401, "La contraseña no es correcta");
        }
        return user;
    }

    private Reply deleteUser(Map<String, String> form, String apiKey) throws Reply, JSONException {
        String email = account(form, apiKey).getString("User_Email");
        users.remove(email);
        nets.values().removeIf(net -> email.equals(net.optString("Admin_Email")));
        return ok("Tu cuenta se ha eliminado");
    }

    // ------------------------------------------------------------------------------- nets

    private Reply registerNet(Map<String, String> form, String apiKey, int netAdded) throws Reply, JSONException {
        JSONObject admin = account(form, apiKey);
        String bssid = required(form, "Net_BSSID");
        if (nets.containsKey(bssid)) {
            throw error(409, "Esta red ya tiene administrador");
        }
        JSONObject net = new JSONObject()
                .put("Net_ESSID", required(form, "Net_ESSID"))
                .put("Net_BSSID", bssid)
                .put("Net_Password", required(form, "Net_Password"))
                .put("Net_Latitude", Double.parseDouble(required(form, "Net_Latitude")))
                .put("Net_Longitude", Double.parseDouble(required(form, "Net_Longitude")))
                .put("Net_Added", netAdded)
                .put("Not_Disturb", "false")
                .put("Admin_Email", admin.getString("User_Email"));
        nets.put(bssid, net);
        return ok("Ya eres administrador de " + net.getString("Net_ESSID"));
    }

    /** The net the form names, when the user it names is its admin. */
    private JSONObject administered(Map<String, String> form, String apiKey) throws Reply, JSONException {
        JSONObject admin = account(form, apiKey);
        JSONObject net = nets.get(required(form, "Net_BSSID"));
        if (net == null) {
            throw error(404, NET_NOT_EXISTS);
        }
        if (!admin.getString("User_Email").equals(net.optString("Admin_Email"))) {
            throw error(403, "No eres administrador de esta red");
        }
        return net;
    }

    private Reply adminNets(Map<String, String> form, String apiKey) throws Reply, JSONException {
        String email = account(form, apiKey).getString("User_Email");
        JSONObject body = new JSONObject().put("error", "false").put("message", "Tus redes");
        int i = 0;
        for (JSONObject net : nets.values()) {
            if (email.equals(net.optString("Admin_Email"))) {
                JSONObject entry = new JSONObject(net.toString());
                entry.remove("Admin_Email");
                body.put(String.valueOf(i++), entry);
            }
        }
        return json(body);
    }

    private Reply adminDisturb(Map<String, String> form, String apiKey) throws Reply, JSONException {
        JSONObject net = administered(form, apiKey);
        String state = required(form, "Net_State");
        if (!state.equals("true") && !state.equals("false")) {
            throw error(400, MISSING_FIELDS);
        }
        net.put("Not_Disturb", state);
        return ok(state.equals("true") ? "No recibirás peticiones de " + net.getString("Net_ESSID")
                : "Vuelves a recibir peticiones de " + net.getString("Net_ESSID"));
    }

    private void push(String token, JSONObject data) throws JSONException {
        if (!pushes.containsKey(token)) {
            pushes.put(token, new JSONArray());
        }
        pushes.get(token).put(new JSONObject().put("from", PUSH_SENDER).put("data", data));
    }

    private Reply connectToNet(Map<String, String> form, String apiKey) throws Reply, JSONException {
        JSONObject asker = account(form, apiKey);
        JSONObject net = nets.get(required(form, "Net_BSSID"));
        if (net == null) {
            throw error(404, NET_NOT_EXISTS);
        }
        JSONObject body = new JSONObject().put("error", "false");
        if (net.getInt("Net_Added") == 1) {
            return json(body.put("message", "Ya puedes conectarte")
                    .put("0", new JSONObject().put("Net_Password", net.getString("Net_Password"))));
        }
        JSONObject admin = users.get(net.getString("Admin_Email"));
        if (net.getString("Not_Disturb").equals("true")) {
            throw error(409, "El administrador de esta red no acepta peticiones ahora mismo");
        }
        push(admin.getString("User_GCM"), new JSONObject()
                .put("asker_gcm", asker.getString("User_GCM"))
                .put("asker_name", required(form, "User_Name"))
                .put("net_bssid", net.getString("Net_BSSID"))
                .put("net_security", form.containsKey("Net_Security") ? form.get("Net_Security") : "")
                .put("net_essid", net.getString("Net_ESSID")));
        return json(body.put("message", "Hemos pedido acceso al administrador")
                .put("0", new JSONObject().put("User_GCM", admin.getString("User_GCM"))));
    }

    private Reply manageConnection(Map<String, String> form) throws Reply, JSONException {
        JSONObject net = nets.get(required(form, "Net_BSSID"));
        if (net == null) {
            throw error(404, NET_NOT_EXISTS);
        }
        String permission = required(form, "Net_Permission");
        JSONObject data = new JSONObject()
                .put("net_permission", permission)
                .put("net_bssid", net.getString("Net_BSSID"))
                .put("net_security", form.containsKey("Net_Security") ? form.get("Net_Security") : "")
                .put("net_essid", net.getString("Net_ESSID"));
        if (permission.equals("true")) {
            data.put("net_password", net.getString("Net_Password"));
        }
        push(required(form, "Asker_GCM"), data);
        return ok(permission.equals("true") ? "Has concedido el acceso" : "Has denegado el acceso");
    }

    // ------------------------------------------------------------------------------- stores

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The stores within NEAR_RADIUS of the form's user position, nearest first. */
    private List<JSONObject> near(Map<String, String> form) throws Reply, JSONException {
        final double lat;
        final double lng;
        try {
            lat = Double.parseDouble(required(form, "User_Latitude"));
            lng = Double.parseDouble(required(form, "User_Longitude"));
        } catch (NumberFormatException e) {
            throw error(400, MISSING_FIELDS);
        }
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject store : stores.values()) {
            if (distance(lat, lng, store.getDouble("Store_Latitude"), store.getDouble("Store_Longitude")) <= NEAR_RADIUS) {
                near.add(store);
            }
        }
        near.sort((a, b) -> Double.compare(
                distance(lat, lng, a.optDouble("Store_Latitude"), a.optDouble("Store_Longitude")),
                distance(lat, lng, b.optDouble("Store_Latitude"), b.optDouble("Store_Longitude"))));
        return near;
    }

    private String imageUrl(JSONObject store) throws JSONException {
        String image = store.getString("Store_Image_URL");
        return image.equals("NULL") ? image : base() + image;
    }

    private void requireKey(String apiKey) throws Reply, JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("User_Api_Key").equals(apiKey)) {
                return;
            }
        }
        throw error(401, UNAUTHORIZED);
    }

    private Reply nearStores(Map<String, String> form, String apiKey) throws Reply, JSONException {
        requireKey(apiKey);
        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        JSONObject body = new JSONObject().put("error", "false").put("message", "Locales cerca de ti");
        List<JSONObject> near = near(form);
        for (int i = 0; i < near.size(); i++) {
            JSONObject store = near.get(i);
            body.put(String.valueOf(i), new JSONObject()
                    .put("Store_Id", store.getInt("Store_Id"))
                    .put("Net_Store", store.getString("Store_Name"))
                    .put("Net_ESSID", store.getString("Net_ESSID"))
                    .put("Net_Latitude", store.getDouble("Store_Latitude"))
                    .put("Net_Longitude", store.getDouble("Store_Longitude"))
                    .put("Store_Message", store.getString("Store_Message"))
                    .put("Store_Address", store.getString("Store_Address"))
                    .put("Store_Schedule", store.getJSONObject("Store_Schedule").getString(today))
                    .put("Store_Image_URL", imageUrl(store))
                    .put("Store_Type", store.getString("Store_Type")));
        }
        return json(body);
    }

    private Reply nearStoreNets(Map<String, String> form, String apiKey) throws Reply, JSONException {
        account(form, apiKey);
        JSONObject body = new JSONObject().put("error", "false").put("message", "Redes de locales cerca de ti");
        List<JSONObject> near = near(form);
        for (int i = 0; i < near.size(); i++) {
            JSONObject store = near.get(i);
            body.put(String.valueOf(i), new JSONObject()
                    .put("Net_Name", store.getString("Store_Name"))
                    .put("Net_ESSID", store.getString("Net_ESSID"))
                    .put("Net_BSSID", store.getString("Net_BSSID"))
                    .put("Store_Type", store.getString("Store_Type"))
                    .put("Store_FB", store.getString("Store_FB")));
        }
        return json(body);
    }

    private Reply storeProfile(String id, String apiKey) throws Reply, JSONException {
        requireKey(apiKey);
        JSONObject store = stores.get(id.matches("\\d+") ? Integer.valueOf(id) : null);
        if (store == null) {
            throw error(404, "El local no existe");
        }
        JSONObject body = new JSONObject(store.toString());
        for (String field : new String[]{"Store_Id", "Postal_Code", "Store_Latitude", "Store_Longitude",
                "Net_ESSID", "Net_BSSID", "Net_Password"}) {
            body.remove(field);
        }
        return json(body.put("Store_Image_URL", imageUrl(store)).put("error", "false").put("message", "Perfil del local"));
    }

    private Reply sendReview(Map<String, String> form, String apiKey) throws Reply, JSONException {
        String email = keyHolder(form, apiKey).getString("User_Email");
        // WaitActivity names the store by the BSSID of its net, StoreProfileActivity by its id
        String storeKey = required(form, "Store_Id");
        JSONObject net = nets.get(storeKey);
        Integer storeId = net != null && net.has("Store_Id") ? Integer.valueOf(net.getInt("Store_Id"))
                : storeKey.matches("\\d+") ? Integer.valueOf(storeKey) : null;
        if (!stores.containsKey(storeId)) {
            throw error(404, "El local no existe");
        }
        required(form, "Review_Message");
        if (reviews.contains(email + " " + storeId)) {
            throw error(409, "Ya has enviado una opinión a este local");
        }
        reviews.add(email + " " + storeId);
        return ok("¡Gracias por tu opinión!");
    }

    // ------------------------------------------------------------------------------- Google web APIs

    private static double[] latLng(String value) throws Reply {
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            throw new Reply(400, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}", "application/json; charset=utf-8");
        }
    }

    /** Reverse geocoding: the postal code of the nearest known place. */
    private Reply geocode(Map<String, String> form) throws Reply, JSONException {
        // Unlike Google's reverse geocoding, which returns full addresses with many components,
        // this gives at most one result: the postal code of the nearest seeded store within
        // GEOCODE_RADIUS. A point 25 km from every store gets ZERO_RESULTS, and because the check
        // uses <=, the later store wins when two are equally near.
        double[] at = latLng(form.get("latlng"));
        JSONObject nearest = null;
        double best = GEOCODE_RADIUS;
        for (JSONObject store : stores.values()) {
            double d = distance(at[0], at[1], store.getDouble("Store_Latitude"), store.getDouble("Store_Longitude"));
            if (d <= best) {
                best = d;
                nearest = store;
            }
        }
        JSONArray results = new JSONArray();
        if (nearest != null) {
            String postalCode = nearest.getString("Postal_Code");
            results.put(new JSONObject()
                    .put("address_components", new JSONArray().put(new JSONObject()
                            .put("long_name", postalCode).put("short_name", postalCode)
                            .put("types", new JSONArray().put("postal_code"))))
                    .put("formatted_address", postalCode)
                    .put("types", new JSONArray().put("postal_code")));
        }
        return json(new JSONObject().put("results", results).put("status", nearest != null ? "OK" : "ZERO_RESULTS"));
    }

    /** A route along the street grid: first along the origin's parallel, then along the destination's meridian. */
    private Reply directions(Map<String, String> form) throws Reply {
        // Unlike Google's directions, which follow roads, this route is always two straight steps.
        // The first runs along the origin's latitude to the destination's longitude, the second
        // along that meridian, each measured in great-circle metres. An origin equal to the
        // destination still gives two zero-metre steps.
        double[] from = latLng(form.get("origin"));
        double[] to = latLng(form.get("destination"));
        double[][] points = {from, {from[0], to[1]}, to};
        StringBuilder steps = new StringBuilder();
        long total = 0;
        for (int i = 0; i < 2; i++) {
            long metres = Math.round(distance(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]));
            total += metres;
            // The mode defaults to walking here, while Google's directions default to driving. Any
            // given mode is echoed upper-cased without being checked.
            steps.append("<step><travel_mode>").append(form.getOrDefault("mode", "walking").toUpperCase(Locale.ROOT))
                    .append("</travel_mode>").append(location("start_location", points[i]))
                    .append(location("end_location", points[i + 1]))
                    .append("<polyline><points>").append(xml(encode(points[i], points[i + 1]))).append("</points></polyline>")
                    .append("<distance><value>").append(metres).append("</value><text>").append(metres).append(" m</text></distance>")
                    .append("</step>");
        }
        // Neither the leg nor its steps carry the duration or instruction elements that Google's
        // XML response includes.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg>"
                + steps + "<distance><value>" + total + "</value><text>" + total + " m</text></distance>"
                + location("start_location", from) + location("end_location", to) + "</leg>"
                + "<overview_polyline><points>" + xml(encode(points)) + "</points></overview_polyline>"
                + "</route></DirectionsResponse>";
        return new Reply(200, body, "application/xml; charset=UTF-8");
    }

    private static String location(String tag, double[] point) {
        return "<" + tag + "><lat>" + point[0] + "</lat><lng>" + point[1] + "</lng></" + tag + ">";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Encoded polyline format: each coordinate as a zigzag-encoded difference in 1e-5 degrees, 5 bits a character. */
    static String encode(double[]... points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                encoded.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }
}
