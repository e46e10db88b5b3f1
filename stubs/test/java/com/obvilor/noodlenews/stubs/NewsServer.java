/*
 * Stand-in for the news server, a promotion service that can't be had here. It answers from its
 * data file (news-server.json beside it) and from each request, and keeps what the client posts so
 * that a caller can read it. It listens on 127.0.0.1 only.
 */
package com.obvilor.noodlenews.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServer {

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> acknowledged = new ConcurrentHashMap<>();

    private NewsServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The data file that ships beside this class.
     */
    public static JSONObject shippedData() throws IOException, JSONException {
        try (InputStream in = NewsServer.class.getResourceAsStream("/news-server.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static NewsServer start(JSONObject data) throws IOException {
        return new NewsServer(data);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * What the client sent to a path such as "session/": each request's JSON body, or its query
     * parameters for a GET.
     */
    public List<JSONObject> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("media/")) {
            sendMedia(exchange, path);
            return;
        }
        try {
            JSONObject params = query(exchange.getRequestURI().getRawQuery());
            String bundleId = params.optString("bundle_id");
            JSONObject game = data.getJSONObject("games").optJSONObject(bundleId);
            JSONObject request = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : params;
            received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(request);
            if (game == null) {
                send(exchange, 404, "text/plain", "unknown game " + bundleId);
                return;
            }
            switch (path) {
                case "game/":
                    send(exchange, 200, "application/json", gameDetails(bundleId, game).toString());
                    break;
                case "session/":
                    send(exchange, 200, "application/json", session(request, game).toString());
                    break;
                case "ack_content/":
                    JSONArray ids = request.getJSONArray("support_ids");
                    for (int i = 0; i < ids.length(); ++i) {
                        acknowledged.computeIfAbsent(request.getString("id"), u -> ConcurrentHashMap.newKeySet()).add(ids.getInt(i));
                    }
                    send(exchange, 200, "application/json", "{}");
                    break;
                case "campaign_view/":
                    send(exchange, 200, "application/json", "{}");
                    break;
                case "more_games/":
                    send(exchange, 200, "text/html", moreGames(bundleId, params.optString("platform")));
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private JSONObject gameDetails(String bundleId, JSONObject game) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("seconds_between_views", game.optInt("seconds_between_views"));
        details.put("child_directed", game.optBoolean("child_directed"));
        details.put("games", otherGames(bundleId));
        return details;
    }

    /**
     * The publisher's other games, bundle id to name.
     */
    private JSONObject otherGames(String bundleId) throws JSONException {
        JSONObject games = new JSONObject();
        JSONObject all = data.getJSONObject("games");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String other = it.next();
            if (!other.equals(bundleId)) {
                games.put(other, all.getJSONObject(other).getString("name"));
            }
        }
        return games;
    }

    private JSONObject session(JSONObject request, JSONObject game) throws JSONException {
        String userId = request.isNull("id") ? UUID.randomUUID().toString() : request.getString("id");
        JSONObject answer = new JSONObject();
        answer.put("id", userId);
        answer.put("support_id", "support-" + userId.substring(0, 8));
        // Media paths in the data are made absolute on this server.
        JSONArray campaigns = new JSONArray(game.getJSONArray("campaigns").toString());
        for (int i = 0; i < campaigns.length(); ++i) {
            JSONArray creatives = campaigns.getJSONObject(i).getJSONArray("creatives");
            for (int k = 0; k < creatives.length(); ++k) {
                JSONObject creative = creatives.getJSONObject(k);
                for (String key : new String[]{"image_url", "video_url"}) {
                    if (creative.has(key) && !creative.getString(key).contains("://")) {
                        creative.put(key, url() + "/" + creative.getString(key));
                    }
                }
            }
        }
        answer.put("campaigns", campaigns);
        JSONArray responses = data.optJSONArray("support_responses");
        if (responses != null) {
            JSONArray open = new JSONArray();
            Set<Integer> acked = acknowledged.getOrDefault(userId, Collections.emptySet());
            for (int i = 0; i < responses.length(); ++i) {
                if (!acked.contains(responses.getJSONObject(i).getInt("id"))) {
                    open.put(responses.getJSONObject(i));
                }
            }
            answer.put("support_responses", open);
        }
        return answer;
    }

    private String moreGames(String bundleId, String platform) throws JSONException {
        StringBuilder page = new StringBuilder("<html><body><h1>More games for " + platform + "</h1><ul>");
        JSONObject games = otherGames(bundleId);
        for (Iterator<String> it = games.keys(); it.hasNext(); ) {
            page.append("<li>").append(games.getString(it.next())).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private void sendMedia(HttpExchange exchange, String path) throws IOException {
        try (InputStream in = NewsServer.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long expires = System.currentTimeMillis() + data.optLong("media_expires_seconds") * 1000;
            exchange.getResponseHeaders().set("Expires", format.format(new Date(expires)));
            send(exchange, 200, "application/octet-stream", in.readAllBytes());
        }
    }

    private static JSONObject query(String rawQuery) throws JSONException {
        JSONObject params = new JSONObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
