/*
 * Serves, over HTTP on the loopback address only, an in-memory backend for card lists, card
 * settings pages, store listings, generated PNG pictures, web card pages or templates, app-data
 * logs, tracked events and a most-used-apps ranking. The constructor loads the card catalogue and
 * templates from catalogue.json, and start then begins serving. Every request goes through handle,
 * which reads the query and body first. It then picks a route by method and path while holding the
 * instance lock, so request handlers and the public getters and setters never touch the shared
 * lists and maps at once. Events posted to the tracking path are decoded from Base64 JSON and
 * kept, and the ranking counts the kept "App Open" events of one visitor. A failed request gets a
 * 400 JSON error and an unknown route gets a 404, and the exchange is closed in each case.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the three services the app talks to, which can't be had here: the Dash backend
 * (user cards and their settings pages, web cards, the card store and its pictures, app-data
 * analytics), the tracking endpoint of the tracking API and the apps-usage service that ranks a
 * visitor's apps from what was tracked. It keeps everything in memory, serves loopback only, and
 * takes its card catalogue from catalogue.json beside it. Start it with {@link #start(int)} (0 for
 * a free port) or from main.
 */
public class BackendServer {

    /** The path the tracking API posts to; MelroRoConfig.BASE_URL points here. */
    public static final String TRACK_PATH = "/api/v2/track/";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer mServer;
    private final List<ObjectNode> mCatalogue = new ArrayList<ObjectNode>();
    /** The Mustache template of each native card type, by type. */
    private final JsonNode mTemplates;
    private final Map<String, List<ObjectNode>> mUserCards = new HashMap<String, List<ObjectNode>>();
    private final List<JsonNode> mAppData = new ArrayList<JsonNode>();
    private final List<JsonNode> mTracked = new ArrayList<JsonNode>();
    private final AtomicInteger mNextCardId = new AtomicInteger(1);

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
            JsonNode catalogue = JSON.readTree(in);
            for (JsonNode card : catalogue.get("cards")) {
                mCatalogue.add((ObjectNode) card);
            }
            mTemplates = catalogue.get("templates");
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL of this server, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** What the tracking endpoint received, each a decoded {event, properties}. */
    public synchronized List<JsonNode> getTrackedEvents() {
        return new ArrayList<JsonNode>(mTracked);
    }

    /** The app-data logs that reached the analytics endpoint. */
    public synchronized List<JsonNode> getAppData() {
        return new ArrayList<JsonNode>(mAppData);
    }

    /** The cards kept for a device. */
    public synchronized List<ObjectNode> getUserCards(String deviceId) {
        List<ObjectNode> cards = mUserCards.get(deviceId);
        return cards == null ? new ArrayList<ObjectNode>() : new ArrayList<ObjectNode>(cards);
    }

    /** Gives a device its cards, as its earlier sessions would have left them. */
    public synchronized void setUserCards(String deviceId, List<ObjectNode> cards) {
        mUserCards.put(deviceId, new ArrayList<ObjectNode>(cards));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                if ("POST".equals(method) && path.equals("/v1/api/usercards/add")) {
                    addCards(exchange, body);
                } else if ("POST".equals(method) && path.equals("/v1/api/usercards/delete/")) {
                    deleteCards(exchange, body);
                } else if ("PUT".equals(method) && path.startsWith("/v1/api/usercards/")) {
                    replaceCards(exchange, path.substring("/v1/api/usercards/".length()), body);
                } else if ("GET".equals(method) && path.equals("/v2/api/usercards")) {
                    listCards(exchange, query);
                } else if ("GET".equals(method) && path.equals("/v1/api/usercards/readsettings/")) {
                    settingsPage(exchange, query);
                } else if ("POST".equals(method) && path.equals("/v1/api/usercards/savesettings/")) {
                    saveSettings(exchange, parseForm(body));
                } else if ("GET".equals(method) && path.equals("/v1/api/usercards/readsettingsonly/")) {
                    ObjectNode answer = JSON.createObjectNode();
                    answer.set("settings", cardOf(deviceId(exchange, null), query.get("card_id")).path("settings"));
                    send(exchange, 200, answer);
                } else if ("GET".equals(method) && path.startsWith("/images/")) {
                    image(exchange, path);
                } else if ("GET".equals(method) && path.equals("/v1/api/cards/search")) {
                    webCard(exchange, query);
                } else if ("GET".equals(method) && path.equals("/v2/api/storecards")) {
                    storeCards(exchange, query);
                } else if ("POST".equals(method) && path.equals("/v2/api/analytics/appdata")) {
                    appData(exchange, body);
                } else if ("POST".equals(method) && path.equals(TRACK_PATH)) {
                    track(exchange, body);
                } else if ("GET".equals(method) && path.equals("/") && query.containsKey("vid")) {
                    mostUsedApps(exchange, query.get("vid"));
                } else {
                    error(exchange, 404, "no such resource: " + method + " " + path);
                }
            }
        } catch (Exception e) {
            error(exchange, 400, "bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private void addCards(HttpExchange exchange, String body) throws IOException {
        JsonNode request = JSON.readTree(body);
        List<ObjectNode> cards = cardsOf(deviceId(exchange, request));
        ArrayNode added = JSON.createArrayNode();
        for (JsonNode card : cardArray(request)) {
            ObjectNode copy = ((ObjectNode) card).deepCopy();
            if (!copy.hasNonNull("card_id")) {
                copy.put("card_id", Integer.toString(mNextCardId.getAndIncrement()));
            }
            cards.add(copy);
            added.add(copy);
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("cards_added", added);
        send(exchange, 200, answer);
    }

    private void deleteCards(HttpExchange exchange, String body) throws IOException {
        JsonNode request = JSON.readTree(body);
        List<ObjectNode> cards = cardsOf(deviceId(exchange, request));
        ArrayNode removed = JSON.createArrayNode();
        for (JsonNode gone : cardArray(request)) {
            String id = gone.path("card_id").asText(null);
            for (int i = cards.size() - 1; i >= 0; i--) {
                if (id != null && id.equals(cards.get(i).path("card_id").asText(null))) {
                    removed.add(cards.remove(i));
                }
            }
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("cards_removed", removed);
        send(exchange, 200, answer);
    }

    private void replaceCards(HttpExchange exchange, String deviceId, String body) throws IOException {
        JsonNode request = JSON.readTree(body);
        List<ObjectNode> cards = new ArrayList<ObjectNode>();
        for (JsonNode card : cardArray(request)) {
            cards.add(((ObjectNode) card).deepCopy());
        }
        mUserCards.put(deviceId, cards);
        send(exchange, 200, cardsAnswer(cards));
    }

    private void listCards(HttpExchange exchange, Map<String, String> query) throws IOException {
        String deviceId = deviceId(exchange, null);
        if (!mUserCards.containsKey(deviceId) || "1".equals(query.get("reset"))) {
            String named = query.get("onboarding_categories");
            List<String> categories = Arrays.asList((named == null || named.isEmpty() ? "onboarding_default" : named).split(","));
            List<ObjectNode> cards = new ArrayList<ObjectNode>();
            for (ObjectNode entry : mCatalogue) {
                for (JsonNode category : entry.path("categories")) {
                    if (categories.contains(category.asText())) {
                        ObjectNode card = JSON.createObjectNode();
                        card.put("card_id", Integer.toString(mNextCardId.getAndIncrement()));
                        card.put("title", entry.get("title").asText());
                        card.put("type", entry.get("type").asText());
                        cards.add(card);
                        break;
                    }
                }
            }
            mUserCards.put(deviceId, cards);
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("data", cardsAnswer(mUserCards.get(deviceId)));
        send(exchange, 200, answer);
    }

    /** A device's card by its id. */
    private ObjectNode cardOf(String deviceId, String cardId) {
        for (ObjectNode card : cardsOf(deviceId)) {
            if (card.path("card_id").asText("").equals(cardId)) {
                return card;
            }
        }
        throw new IllegalArgumentException("no card " + cardId);
    }

    /** A card's settings page: its settings as JSON in a form that saves them. */
    private void settingsPage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String udid = query.getOrDefault("udid", "");
        ObjectNode card = cardOf(udid, query.get("card_id"));
        String page = "<!DOCTYPE html><html><head><style>body{background:" + escape(query.getOrDefault("theme", "#3333ff"))
                + ";}</style></head><body><h1>" + escape(card.path("title").asText()) + " settings</h1>"
                + "<form method=\"post\" action=\"/v1/api/usercards/savesettings/\">"
                + "<input type=\"hidden\" name=\"udid\" value=\"" + escape(udid) + "\">"
                + "<input type=\"hidden\" name=\"card_id\" value=\"" + escape(card.path("card_id").asText()) + "\">"
                + "<textarea name=\"settings\">" + escape(card.path("settings").toString()) + "</textarea>"
                + "<button type=\"submit\">Save</button></form></body></html>";
        sendBytes(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void saveSettings(HttpExchange exchange, Map<String, String> form) throws IOException {
        cardOf(form.getOrDefault("udid", ""), form.get("card_id")).set("settings", JSON.readTree(form.get("settings")));
        sendBytes(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>Saved</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** A picture the catalogue names: a square of one colour taken from its name. */
    private static void image(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        sendBytes(exchange, 200, "image/png", png.toByteArray());
    }

    /** A web card's page, or a native card type's template: the same request asks for both. */
    private void webCard(HttpExchange exchange, Map<String, String> query) throws IOException {
        String type = query.get("q");
        if (type == null || type.isEmpty()) {
            error(exchange, 400, "q names no card type");
            return;
        }
        String theme = query.getOrDefault("theme", "#3333ff");
        String where = query.containsKey("lat") ? query.get("lat") + "," + query.get("lon") : "unknown";
        String page = "<!DOCTYPE html><html><head><style>body{background:" + escape(theme) + ";}</style></head>"
                + "<body class=\"terrain-card " + escape(query.getOrDefault("style", "")) + "\">"
                + "<h1>" + escape(type) + "</h1><p>card " + escape(query.getOrDefault("card_id", ""))
                + " at " + escape(where) + ", size " + escape(query.getOrDefault("multiplier", "1.0"))
                + "</p></body></html>";
        ObjectNode card = JSON.createObjectNode();
        card.put("card_data", mTemplates.has(type) ? mTemplates.get(type).asText() : page);
        ObjectNode answer = JSON.createObjectNode();
        answer.set("cards", JSON.createArrayNode().add(card));
        send(exchange, 200, answer);
    }

    private void storeCards(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<ObjectNode> cards = new ArrayList<ObjectNode>();
        String search = query.containsKey("search") ? query.get("search").toLowerCase() : null;
        for (ObjectNode entry : mCatalogue) {
            boolean keep = true;
            if ("1".equals(query.get("featured"))) {
                keep = entry.path("featured").asBoolean();
            }
            if (search != null) {
                keep = entry.get("title").asText().toLowerCase().contains(search)
                        || entry.get("description").asText().toLowerCase().contains(search);
            }
            if (query.containsKey("category")) {
                keep = false;
                for (JsonNode category : entry.path("categories")) {
                    keep |= category.asText().equals(query.get("category"));
                }
            }
            if (keep) {
                cards.add(entry);
            }
        }
        if ("installs".equals(query.get("sort"))) {
            cards.sort(Comparator.comparingInt((ObjectNode c) -> c.get("installs").asInt()).reversed());
        } else if ("date".equals(query.get("sort"))) {
            cards.sort(Comparator.comparing((ObjectNode c) -> c.get("date").asText()).reversed());
        }
        if (query.containsKey("limit")) {
            cards = cards.subList(0, Math.min(cards.size(), Integer.parseInt(query.get("limit"))));
        }
        ArrayNode listed = JSON.createArrayNode();
        for (ObjectNode entry : cards) {
            ObjectNode card = JSON.createObjectNode();
            for (String field : new String[] {"type", "title", "description", "installs"}) {
                card.set(field, entry.get(field));
            }
            card.put("image", "http://127.0.0.1:" + getPort() + entry.get("image").asText());
            listed.add(card);
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("cards", listed);
        send(exchange, 200, answer);
    }

    private void appData(HttpExchange exchange, String body) throws IOException {
        mAppData.add(JSON.readTree(body));
        ObjectNode answer = JSON.createObjectNode();
        answer.put("success", true);
        send(exchange, 200, answer);
    }

    private void track(HttpExchange exchange, String body) throws IOException {
        String data = parseForm(body).get("data");
        if (data == null) {
            error(exchange, 400, "no data field");
            return;
        }
        JsonNode events = JSON.readTree(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        for (JsonNode event : events) {
            mTracked.add(event);
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.put("received", events.size());
        send(exchange, 201, answer);
    }

    private void mostUsedApps(HttpExchange exchange, String visitor) throws IOException {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        final Map<String, JsonNode> apps = new HashMap<String, JsonNode>();
        for (JsonNode event : mTracked) {
            JsonNode properties = event.path("properties");
            if ("App Open".equals(event.path("event").asText()) && visitor.equals(properties.path("_vid").asText())) {
                String key = properties.path("packageName").asText() + "/" + properties.path("activityName").asText();
                counts.merge(key, 1, Integer::sum);
                apps.put(key, properties);
            }
        }
        List<String> ranked = new ArrayList<String>(counts.keySet());
        ranked.sort((a, b) -> counts.get(b) - counts.get(a));
        ArrayNode results = JSON.createArrayNode();
        for (String key : ranked) {
            ObjectNode app = results.addObject();
            app.put("packageName_s", apps.get(key).path("packageName").asText());
            app.put("activityName_s", apps.get(key).path("activityName").asText());
            app.put("count_i", counts.get(key));
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("results", results);
        send(exchange, 200, answer);
    }

    private List<ObjectNode> cardsOf(String deviceId) {
        List<ObjectNode> cards = mUserCards.get(deviceId);
        if (cards == null) {
            cards = new ArrayList<ObjectNode>();
            mUserCards.put(deviceId, cards);
        }
        return cards;
    }

    private static JsonNode cardArray(JsonNode request) {
        JsonNode cards = request.get("cards");
        if (cards == null || !cards.isArray()) {
            throw new IllegalArgumentException("no cards array");
        }
        return cards;
    }

    private static ObjectNode cardsAnswer(List<ObjectNode> cards) {
        ObjectNode answer = JSON.createObjectNode();
        answer.set("cards", JSON.createArrayNode().addAll(cards));
        return answer;
    }

    /** The device from the signed headers, else the "udid" of the body. */
    private static String deviceId(HttpExchange exchange, JsonNode body) {
        String id = exchange.getRequestHeaders().getFirst("X-Dash-DeviceId");
        if ((id == null || id.isEmpty()) && body != null) {
            id = body.path("udid").asText(null);
        }
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("no device id");
        }
        return id;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        ObjectNode answer = JSON.createObjectNode();
        answer.put("error", message);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend replacement on " + server.getUrl());
    }
}
