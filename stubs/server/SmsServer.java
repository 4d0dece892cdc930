// Stand-in for the app's server (ROSMS): a small HTTP server that keeps users, their inbox
// messages, notifications, forwards and audio items from a JSON data file and answers each call
// from that state and the posted form. The app reaches it through the JVM's proxy setting
// (http.proxyHost, http.proxyPort), so the code's URLs stay as they are.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsServer {
    private final JSONArray users;
    private final HttpServer http;
    /** One line per call served, as printed. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public SmsServer(String dataFile) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getJSONArray("users");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on a free loopback port and points the JVM's HTTP proxy at it. */
    public static SmsServer start(String dataFile) throws IOException, JSONException {
        SmsServer server = new SmsServer(dataFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        synchronized (this) {
            Map<String, String> form = parseForm(exchange);
            String path = exchange.getRequestURI().getPath();
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1).replace(".php", "");
            // /ROSMS/<FOLDERNAME>/<NAME>.php, or /ROSMS/GMRO.php with no folder
            String folder = path.substring(Math.min("/ROSMS/".length(), slash), slash);
            try {
                reply = answer(name, folder, form);
            } catch (JSONException e) {
                reply = e.toString();
                status = 500;
            }
            if (reply == null) {
                reply = "not found";
                status = 404;
            }
            Map<String, String> shown = new HashMap<>(form);
            shown.remove("G_PASS");
            String line = "stub-server: " + path + " " + shown + " -> " + reply;
            calls.add(line);
            System.out.println(line);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            text = text.isEmpty() ? query : text + "&" + query;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The user whose pin, username and password were posted, in the folder called, or null. */
    private JSONObject user(Map<String, String> form, String folder) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("pin").equals(form.get("G_PIN")) && user.getString("username").equals(form.get("G_USERNAME"))
                    && user.getString("password").equals(form.get("G_PASS"))
                    && (folder == null || user.getString("folder").equals(folder)))
                return user;
        }
        return null;
    }

    private String answer(String name, String folder, Map<String, String> form) throws JSONException {
        boolean login = name.equals("GMRO") && folder.isEmpty();
        JSONObject user = user(form, login ? null : folder);
        if (login)
            return user == null ? new JSONObject().put("LOGIN", "failed").toString()
                    : new JSONObject().put("FOLDERNAME", user.getString("folder")).toString();
        switch (name) {
            case "GMRO_LIST":
                return summaries(user, "messages", false);
            case "GMRO_INFO":
                return summaries(user, "notifications", false);
            case "GMRO_FORWARDLIST":
                return summaries(user, "forwards", true);
            case "GMRO_VIEW":
                return view(user, "messages", form.get("G_MSGID"));
            case "GMRO_INFOVIEW":
                return view(user, "notifications", form.get("G_MSGID"));
            case "GMRO_FORWARDVIEW":
                return view(user, "forwards", form.get("G_MSGID"));
            case "GMDIAL_FORWARD":
                return forward(user, "messages", form);
            case "GMDIAL_INFOFORWARD":
                return forward(user, "notifications", form);
            case "GMRO_AUDIOLIST":
                return user == null ? "[]" : list(user, "audio").toString();
            case "GMDIAL_TOKEN":
                if (user == null)
                    return new JSONObject().put("TOKEN", "refused").toString();
                user.put("token", form.get("G_TOKEN"));
                return new JSONObject().put("TOKEN", "successful update").toString();
            case "GMDIAL_DLR":
                if (user == null)
                    return new JSONObject().put("DLR", "refused").toString();
                user.put("dlr", list(user, "dlr").put(form.get("G_MSGID") + ":" + form.get("G_DLR")));
                return new JSONObject().put("DLR", "recorded").toString();
            default:
                return null;
        }
    }

    private static JSONArray list(JSONObject user, String key) throws JSONException {
        if (!user.has(key))
            user.put(key, new JSONArray());
        return user.getJSONArray(key);
    }

    /** Each item as the text of a JSON object of its summary fields. */
    private static String summaries(JSONObject user, String key, boolean withRecipient) throws JSONException {
        JSONArray out = new JSONArray();
        if (user == null)
            return out.toString();
        JSONArray items = list(user, key);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject summary = new JSONObject();
            for (String field : new String[]{"COMPOSEID", "MSGID", "FROM", "sub", "date", "time", "FW", "READSTATUS"})
                summary.put(field, item.opt(field));
            if (withRecipient)
                summary.put("fwd_name", item.get("fwd_name"));
            out.put(summary.toString());
        }
        return out.toString();
    }

    private static JSONObject find(JSONObject user, String key, String msgId) throws JSONException {
        if (user == null)
            return null;
        JSONArray items = list(user, key);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("MSGID").equals(msgId))
                return items.getJSONObject(i);
        return null;
    }

    private static String view(JSONObject user, String key, String msgId) throws JSONException {
        JSONObject item = find(user, key, msgId);
        JSONArray out = new JSONArray();
        if (item != null)
            out.put(new JSONObject().put("BDY", item.getString("BDY"))
                    .put("ATTACHMENT", item.optJSONArray("ATTACHMENT") == null ? "[]" : item.getJSONArray("ATTACHMENT").toString()));
        return out.toString();
    }

    /** Records the forward so that GMRO_FORWARDLIST lists it with its recipient. */
    private static String forward(JSONObject user, String key, Map<String, String> form) throws JSONException {
        JSONObject item = find(user, key, form.get("G_MSGID"));
        String email = form.get("G_EMAILID");
        if (item == null || email == null || email.isEmpty())
            return new JSONObject().toString();
        JSONArray forwards = list(user, "forwards");
        Date now = new Date();
        forwards.put(new JSONObject(item.toString())
                .put("MSGID", "F" + (forwards.length() + 1) + "-" + item.getString("MSGID"))
                .put("fwd_name", email)
                .put("date", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("time", new SimpleDateFormat("HH:mm:ss").format(now)));
        return new JSONObject().put("FORWARDSTATUS", "forwarded to " + email).toString();
    }
}
