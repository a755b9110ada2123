package com.zenlemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the shield server, which can't be had here. It serves
 * POST /api/RegistrationNew/detectLocation with the form field "data" holding the JSON that
 * HomeFragment builds: "active" remembers the shield under its device_token and, for a
 * "Four Wheeled" shield, lists every other active shield within range metres in "Message" and
 * "Direction"; "inactive" forgets it. Anything it can't read gets {"status":"0"}.
 * Run it on its own with: java stubs/com/zenlemex/stubs/ShieldServer.java PORT
 */
public class ShieldServer implements HttpHandler {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern PAIR = Pattern.compile("\\G\\s*" + STRING + "\\s*:\\s*(?:" + STRING + "|([-\\w.+]+))\\s*(?:,|$)");

    private record Shield(String vehicle, double latitude, double longitude) {
    }

    private final Map<String, Shield> shields = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/RegistrationNew/detectLocation", new ShieldServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Shield server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = answer(body);
        } catch (RuntimeException e) {
            answer = "{\"status\":\"0\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String form) {
        String data = null;
        for (String field : form.split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        Map<String, String> request = parseObject(data);
        String token = request.get("device_token");
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("no device_token");
        }
        if ("inactive".equals(request.get("type"))) {
            shields.remove(token);
            return "{\"status\":\"1\"}";
        }
        if (!"active".equals(request.get("type"))) {
            throw new IllegalArgumentException("unknown type");
        }
        Shield me = new Shield(request.get("vehicle_category"),
                Double.parseDouble(request.get("latitude")), Double.parseDouble(request.get("longitude")));
        double range = Double.parseDouble(request.get("range"));
        shields.put(token, me);
        if (!"Four Wheeled".equals(me.vehicle())) {
            return "{\"status\":\"1\"}";
        }

        StringBuilder messages = new StringBuilder(), directions = new StringBuilder();
        for (Map.Entry<String, Shield> entry : shields.entrySet()) {
            Shield other = entry.getValue();
            double distance = distance(me, other);
            if (entry.getKey().equals(token) || distance > range) {
                continue;
            }
            String direction = DIRECTIONS[(int) Math.round(bearing(me, other) / 45) % 8];
            String text = other.vehicle() + " " + Math.round(distance) + " m away to the " + direction;
            messages.append(messages.length() == 0 ? "" : ",").append("{\"message\":\"").append(escape(text)).append("\"}");
            directions.append(directions.length() == 0 ? "" : ",").append("{\"position\":\"").append(direction).append("\"}");
        }
        return "{\"status\":\"1\",\"Message\":[" + messages + "],\"Direction\":[" + directions + "]}";
    }

    /** Reads a flat JSON object of strings and numbers; throws when it doesn't parse. */
    private static Map<String, String> parseObject(String json) {
        String s = json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) {
            throw new IllegalArgumentException("not a JSON object");
        }
        Map<String, String> values = new HashMap<>();
        Matcher m = PAIR.matcher(s).region(1, s.length() - 1);
        int end = 1;
        while (m.find()) {
            values.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
            end = m.end();
        }
        if (end != s.length() - 1) {
            throw new IllegalArgumentException("JSON doesn't parse");
        }
        return values;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Great-circle distance in metres. */
    private static double distance(Shield a, Shield b) {
        double dLat = Math.toRadians(b.latitude() - a.latitude());
        double dLon = Math.toRadians(b.longitude() - a.longitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude())) * Math.cos(Math.toRadians(b.latitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Initial bearing from a to b in degrees, 0 to 360, clockwise from north. */
    private static double bearing(Shield a, Shield b) {
        double lat1 = Math.toRadians(a.latitude()), lat2 = Math.toRadians(b.latitude());
        double dLon = Math.toRadians(b.longitude() - a.longitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
