/*
 * Stand-in for the field-service server's sign-in and log endpoints and for Google's directions
 * web service, on this machine. Run: java stubs/stubserver/StubServer.java <port> <user> <password>
 *
 *   POST <context>/oauth/token          password grant for the configured user -> a new bearer token
 *   POST <context>/api/rest/log         JSON log with an issued bearer token -> printed and kept
 *   GET|POST /maps/api/directions/json  origin, destination[, waypoints] -> straight-line route
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers on the loopback address: a password grant returns a fresh random bearer token, and a log
 * post is accepted only with such a token. The directions answer is made up rather than routed on
 * roads, unlike Google's service. Each leg between consecutive origin, waypoints and destination
 * is a single step whose polyline holds only its two ends, and no overview_polyline is sent.
 */
public final class StubServer {

    private final HttpServer server;

    private final String user;

    private final String password;

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    public StubServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stub server on http://127.0.0.1:" + stub.getPort()
                + " (directions: -Dfsm.directions.url=http://127.0.0.1:" + stub.getPort() + "/maps/api/directions/json?)");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The log bodies received with a valid token, in order. */
    public List<String> getLogs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/oauth/token") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parse(body);
                if ("password".equals(form.get("grant_type")) && user.equals(form.get("username"))
                        && password.equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
                } else {
                    reply(exchange, 401, "{\"error\":\"invalid_grant\"}");
                }
            } else if (path.endsWith("/api/rest/log") && "POST".equals(exchange.getRequestMethod())) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null && authorization.startsWith("Bearer ")
                        && tokens.contains(authorization.substring(7))) {
                    System.out.println("Log received: " + body);
                    logs.add(body);
                    reply(exchange, 200, "{}");
                } else {
                    reply(exchange, 401, "{\"error\":\"invalid_token\"}");
                }
            } else if (path.equals("/maps/api/directions/json")) {
                reply(exchange, 200, directions(parse(exchange.getRequestURI().getRawQuery())));
            } else {
                reply(exchange, 404, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    /** A route whose legs go in straight lines between consecutive points, one step each. */
    private static String directions(Map<String, String> query) {
        String origin = query.get("origin");
        String destination = query.get("destination");
        if (origin == null || destination == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        List<double[]> points = new ArrayList<double[]>();
        points.add(point(origin));
        String waypoints = query.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            for (String waypoint : waypoints.split("\\|")) {
                points.add(point(waypoint));
            }
        }
        points.add(point(destination));
        StringBuilder legs = new StringBuilder();
        for (int i = 1; i < points.size(); i++) {
            double[] start = points.get(i - 1);
            double[] end = points.get(i);
            legs.append(i > 1 ? "," : "")
                    .append("{\"steps\":[{\"start_location\":").append(location(start))
                    .append(",\"end_location\":").append(location(end))
                    .append(",\"polyline\":{\"points\":\"").append(encode(start, end).replace("\\", "\\\\"))
                    .append("\"}}]}");
        }
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[" + legs + "]}]}";
    }

    /**
     * Only "lat,lng" pairs are read here. An address or a waypoint prefix such as "optimize:true",
     * which Google's service accepts, makes parseDouble throw.
     */
    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
    }

    private static String location(double[] point) {
        return "{\"lat\":" + point[0] + ",\"lng\":" + point[1] + "}";
    }

    /** The points in the encoded polyline format, starting from 0,0. */
    private static String encode(double[]... points) {
        StringBuilder encoded = new StringBuilder();
        long previousLat = 0, previousLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encodeValue(lat - previousLat, encoded);
            encodeValue(lng - previousLng, encoded);
            previousLat = lat;
            previousLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long delta, StringBuilder encoded) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
