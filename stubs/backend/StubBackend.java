package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small working replacement of the library's backend, which can't be had here: plain Java on
 * 127.0.0.1 at a free port. It serves the config held for each API key (from a data file that the
 * caller gives: {"apiKey": {config}}), records every request it receives, and answers the later
 * calls from what it holds: the widgets, the attribute keys registered, the events, the upload
 * URLs it hands out and the files uploaded there.
 */
public class StubBackend {
    public static class Request {
        public final String method, path, apiKey, userId, body;

        Request(String method, String path, String apiKey, String userId, String body) {
            this.method = method;
            this.path = path;
            this.apiKey = apiKey;
            this.userId = userId;
            this.body = body;
        }
    }

    public final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> registeredAttributes = Collections.synchronizedSet(new LinkedHashSet<>());
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, List<byte[]>> uploads = new ConcurrentHashMap<>();
    /** Widgets that the next events answer hands back as updated. */
    public final List<JSONObject> widgetUpdates = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    public StubBackend(String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            configs.put(key, data.getJSONObject(key));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received on a path, in order. */
    public List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    public List<JSONObject> eventsNamed(String name) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSONObject event : events) if (name.equals(event.optString("eventName"))) found.add(event);
        }
        return found;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = read(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
        requests.add(new Request(exchange.getRequestMethod(), path, apiKey,
                exchange.getRequestHeaders().getFirst("x-user-id"), body));
        try {
            if (path.startsWith("/upload/")) {
                String session = path.split("/")[2];
                uploads.computeIfAbsent(session, s -> Collections.synchronizedList(new ArrayList<>()))
                        .add(raw);
                answer(exchange, 200, "{}");
                return;
            }
            JSONObject config = apiKey == null ? null : configs.get(apiKey);
            if (config == null) {
                answer(exchange, 401, "{\"error\": \"unknown API key\"}");
                return;
            }
            JSONObject data = new JSONObject();
            switch (path) {
                case "/v1/sdk/init":
                    data = config;
                    break;
                case "/v1/sdk/widgets":
                    data.put("widgets", config.optJSONArray("widgets") == null ? new JSONArray() : config.getJSONArray("widgets"));
                    data.put("widgetPollIntervalMs", config.optLong("widgetPollIntervalMs", 0));
                    break;
                case "/v1/sdk/attributes/register":
                    JSONArray keys = new JSONArray(body);
                    for (int i = 0; i < keys.length(); i++) registeredAttributes.add(keys.getString(i));
                    break;
                case "/v1/sdk/events":
                    JSONArray sent = new JSONArray(body);
                    for (int i = 0; i < sent.length(); i++) events.add(sent.getJSONObject(i));
                    synchronized (widgetUpdates) {
                        data.put("updatedWidgets", new JSONArray(widgetUpdates));
                        widgetUpdates.clear();
                    }
                    break;
                case "/v1/sdk/screenshot/url":
                    String session = new JSONObject(body).getString("sessionId");
                    int n = uploads.getOrDefault(session, Collections.emptyList()).size();
                    data.put("url", endpoint() + "upload/" + session + "/" + n);
                    break;
                case "/v1/sdk/campaign/trigger":
                    data = trigger(config, new JSONObject(body).getJSONArray("campaigns"));
                    break;
                case "/v1/sdk/step/content":
                    // The layout held for the step ("stepContents": {stepId: layout}); 404 when none.
                    JSONObject contents = config.optJSONObject("stepContents");
                    JSONObject layout = contents == null ? null : contents.optJSONObject(new JSONObject(body).optString("stepId"));
                    data.put("aborted", false).put("stepData", layout == null ? null : new JSONObject().put("layout", layout));
                    answer(exchange, 200, new JSONObject().put("statusCode", layout == null ? 404 : 200).put("data", data).toString());
                    return;
                default:
                    break;
            }
            answer(exchange, 200, new JSONObject().put("data", data).toString());
        } catch (Exception e) {
            answer(exchange, 400, "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /**
     * The first requested study, flow, journey or event story that the config holds, answered as
     * its type's data (a journey's entry as its next flow; a story's entry in "eventStories", with
     * its slidesData, as the one story of storiesData beside its storySettings); campaignType NONE
     * when the config holds none.
     */
    static JSONObject trigger(JSONObject config, JSONArray requested) throws Exception {
        for (int i = 0; i < requested.length(); i++) {
            String type = requested.getJSONObject(i).optString("campaignType");
            String id = requested.getJSONObject(i).optString("campaignId");
            String kind = type.equals("STUDY") ? "study" : type.equals("FLOW") ? "flow" : type.equals("JOURNEY") ? "journey" : type.equals("STORY") ? "story" : null;
            JSONArray held = kind == null ? null : config.optJSONArray(kind.equals("study") ? "studies" : kind.equals("story") ? "eventStories" : kind + "s");
            for (int j = 0; held != null && j < held.length(); j++) {
                JSONObject campaign = held.getJSONObject(j);
                if (!id.equals(campaign.optString(kind + "Id"))) continue;
                Object data = kind.equals("journey") ? new JSONObject().put("nextFlow", campaign) : campaign;
                if (kind.equals("story")) {
                    data = new JSONObject().put("storiesData", new JSONArray().put(campaign)).put("storySettings", campaign.optJSONObject("storySettings"));
                }
                return new JSONObject().put("campaignType", type).put(kind + "Data", data);
            }
        }
        return new JSONObject().put("campaignType", "NONE");
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
