package server;

/*
 * Stand-in for the event's server, written from the app's own calls (not the real server). It
 * answers every request type the app sends from a data folder (see ServerState) and from what the
 * app has sent before, on 127.0.0.1 only.
 *
 * One endpoint, POST: the form field Request holds the URL-encoded JSON (a query parameter
 * Request is read too), or multipart/form-data holds the field Request (raw JSON) and one file
 * part. The JSON names its type under "Type"; replies carry "Status" (0 = success) and may carry
 * "Error". A RequestList ({Requests: [...]} plus the common fields) is answered by a ResponseList
 * with one entry in Responses per request, in order. Files (RequestResource, RequestProjectPackage
 * with IsFileRequest) come back as raw bytes, or 404.
 *
 * Start: java server.StubServer <port> <data folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final String[] COMMON_FIELDS = {"AppId", "ApplicationBuild", "DeviceType", "DeviceIdentifier", "LanguageCode", "UserId", "ProjectId"};

    /** The requests received, oldest first; a batch's children each with the batch's common fields. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The data and what the app sent; requests are answered while holding its lock. */
    public final ServerState state;
    private final HttpServer http;

    public StubServer(int port, File dataFolder) throws IOException, JSONException {
        state = new ServerState(dataFolder);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java server.StubServer <port> <data folder>");
            System.exit(2);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String json = null;
            String fileName = null;
            byte[] file = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                // ISO-8859-1 keeps one char per byte, so the file part comes back unchanged.
                String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split < 0) continue;
                    String head = part.substring(0, split);
                    String value = part.substring(split + 4);
                    if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                    String name = headerParameter(head, "name");
                    String partFileName = headerParameter(head, "filename");
                    if ("Request".equals(name) && partFileName == null) {
                        json = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    } else if (file == null) {
                        file = value.getBytes(StandardCharsets.ISO_8859_1);
                        fileName = partFileName != null ? partFileName : name;
                    }
                }
            } else {
                json = formValue(new String(body, StandardCharsets.UTF_8), "Request");
            }
            if (json == null) json = formValue(exchange.getRequestURI().getRawQuery(), "Request");
            if (json == null) {
                send(exchange, 400, "text/plain; charset=utf-8", "No Request field".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply;
            synchronized (state) {
                reply = answer(new JSONObject(json), fileName, file);
            }
            if (reply instanceof JSONObject) {
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) reply);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(JSONObject request, String fileName, byte[] file) throws IOException, JSONException {
        if (!"RequestList".equals(request.optString("Type"))) {
            received.add(request);
            return state.answer(request, fileName, file);
        }
        JSONArray requests = request.getJSONArray("Requests");
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject child = requests.getJSONObject(i);
            for (String key : COMMON_FIELDS) {
                if (!child.has(key) && request.has(key)) child.put(key, request.get(key));
            }
            received.add(child);
            Object reply = state.answer(child, null, null);
            responses.put(reply instanceof JSONObject ? reply : ServerState.status(1, "No file in a batch"));
        }
        return ServerState.reply("ResponseList").put("Responses", responses);
    }

    private static String formValue(String form, String name) {
        if (form == null) return null;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String headerParameter(String head, String key) {
        Matcher matcher = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
