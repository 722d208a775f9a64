// Stand-in for the ISR data server (ISRClientDataServer) that MapsActivity calls at BASE_URL:
// its services on 127.0.0.1, from a JSON file of organizations and their vehicles.
package isrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a small HTTP server on the loopback address and sends requests under the services path to a
 * handler chosen by the rest of the path; unknown names get a 404. Organizations and vehicles are
 * read again from the JSON data file whenever a handler needs them. Login binds a uid to an
 * organization in memory. The vehicle calls use that binding, and for each uid they remember the
 * JSON text of every vehicle record sent, so a recent-changes call returns only records that
 * differ from the last ones sent. Asking for all vehicles clears that memory first, and disconnect
 * drops both the binding and the memory.
 */
public class IsrDataServer {

    private static final String PATH = "/ISRClientDataServer/services/";

    private final HttpServer server;
    private final File dataFile;
    /** The organization each logged-in uid is bound to. */
    private final Map<String, String> userOrgs = new HashMap<>();
    /** Per uid, each vehicle's record as last sent to it, by vid. */
    private final Map<String, Map<String, String>> sent = new HashMap<>();

    private IsrDataServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
    }

    /**
     * Serves on 127.0.0.1 at port, or at any free one for 0. The data file is read at each request.
     */
    public static IsrDataServer start(int port, File dataFile) throws IOException {
        IsrDataServer s = new IsrDataServer(port, dataFile);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Arguments: port (0 for any free one) and data file (stubs/isr-data.json by default).
     */
    public static void main(String[] args) throws IOException {
        IsrDataServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/isr-data.json"));
        System.out.println("ISR data server on 127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0)
                q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        String uid = q.get("userId");
        String answer;
        try {
            switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
                case "isrLogin":
                    answer = login(q.get("org"), q.get("uid"));
                    break;
                case "getAllVehiclesById":
                    answer = vehicles(uid, true);
                    break;
                case "getRecentVehicleChanged":
                    answer = vehicles(uid, false);
                    break;
                case "getAllOrganizationsNames":
                    // The client strips the brackets and splits on "," without trimming.
                    JSONArray orgs = organizations();
                    StringBuilder names = new StringBuilder("[");
                    for (int i = 0; i < orgs.length(); i++)
                        names.append(i > 0 ? "," : "").append(orgs.getJSONObject(i).getString("name"));
                    answer = names.append("]").toString();
                    break;
                case "sendMessage":
                    answer = sendMessage(q.get("org"), q.get("vid"), q.get("messageContent"));
                    break;
                case "disconnect":
                    userOrgs.remove(uid);
                    sent.remove(uid);
                    answer = "Disconnected";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (answer.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONArray organizations() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8)).getJSONArray("organizations");
    }

    /**
     * The organization named name, or null.
     */
    private JSONObject organization(String name) throws IOException, JSONException {
        JSONArray orgs = organizations();
        for (int i = 0; i < orgs.length(); i++) {
            if (orgs.getJSONObject(i).getString("name").equals(name))
                return orgs.getJSONObject(i);
        }
        return null;
    }

    private String login(String org, String uid) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("status", "Fail");
        if (org == null || uid == null)
            return answer.put("data", "Syntax error").toString();
        if (organization(org) == null)
            return answer.put("data", "No such organization").toString();
        userOrgs.put(uid, org);
        return answer.put("status", "Success").put("data", "Logged in to " + org).toString();
    }

    /**
     * All the vehicles of the uid's organization, or only those whose record differs from what
     * this uid was last sent; either way the records sent are remembered.
     */
    private String vehicles(String uid, boolean all) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        JSONObject answer = new JSONObject().put("list", list);
        JSONObject org = organization(userOrgs.get(uid));
        if (org == null)
            return answer.put("emptyListReason", "No such user").toString();
        JSONArray vehicles = org.getJSONArray("vehicles");
        if (all) {
            if (vehicles.length() == 0)
                return answer.put("emptyListReason", "No vehicles for user").toString();
            sent.put(uid, new HashMap<>());
        }
        Map<String, String> last = sent.computeIfAbsent(uid, k -> new HashMap<>());
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            String record = vehicle.toString();
            if (!record.equals(last.put(vehicle.getString("vid"), record)))
                list.put(vehicle);
        }
        return answer.toString();
    }

    private String sendMessage(String org, String vid, String messageContent) throws IOException, JSONException {
        JSONObject o = organization(org);
        JSONArray vehicles = o == null ? new JSONArray() : o.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).getString("vid").equals(vid)) {
                System.out.println("Message to " + vid + " of " + org + ": " + messageContent);
                return "Message sent successfully";
            }
        }
        return "Failed: no vehicle " + vid + " in organization " + org;
    }
}
