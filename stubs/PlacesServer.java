/*
 * Stand-in for the Places nearby search web service, which can't be reached here. It answers
 * GET /maps/api/place/nearbysearch/json?location=LAT,LNG&radius=METRES&type=TYPE&key=KEY with the
 * places of DATA of that type within the radius (great-circle distance), at most 20, in the JSON
 * shape that SecondListAll reads. The key is not checked.
 *
 * Run: java stubs/PlacesServer.java [PORT [DATA]]   (127.0.0.1, PORT 8642, DATA stubs/places.tsv)
 * DATA: one place a line, tab-separated: name, vicinity, lat, lng, type, rating, open_now
 * (rating and open_now may be empty); lines starting with # are comments.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacesServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        List<String> places = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/places.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/place/nearbysearch/json", exchange -> {
            byte[] body = search(exchange.getRequestURI().getRawQuery(), places).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Places stand-in on http://127.0.0.1:" + port);
    }

    static String search(String query, List<String> places) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double lat, lng, radius;
        try {
            String[] location = params.get("location").split(",");
            lat = Double.parseDouble(location[0]);
            lng = Double.parseDouble(location[1]);
            radius = Double.parseDouble(params.get("radius"));
        } catch (RuntimeException e) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (String line : places) {
            String[] f = line.split("\t", -1);
            // The cap of 20 matches one page of the real Nearby Search, but this stub gives no
            // next_page_token, so no further pages exist. Places also come in file order, not
            // ranked as the service ranks them.
            if (count == 20 || line.startsWith("#") || f.length < 7 || !f[4].equals(params.get("type"))) {
                continue;
            }
            double placeLat = Double.parseDouble(f[2]), placeLng = Double.parseDouble(f[3]);
            if (distance(lat, lng, placeLat, placeLng) > radius) {
                continue;
            }
            results.append(count++ > 0 ? "," : "").append("{\"name\":").append(quote(f[0]))
                    .append(",\"vicinity\":").append(quote(f[1]))
                    .append(",\"geometry\":{\"location\":{\"lat\":").append(placeLat).append(",\"lng\":").append(placeLng).append("}}");
            if (!f[5].isEmpty()) {
                results.append(",\"rating\":").append(Double.parseDouble(f[5]));
            }
            if (!f[6].isEmpty()) {
                results.append(",\"opening_hours\":{\"open_now\":").append(Boolean.parseBoolean(f[6])).append("}");
            }
            results.append("}");
        }
        // Each result holds only name, vicinity, geometry, rating and opening_hours, far fewer
        // fields than the real service returns.
        return "{\"results\":[" + results + "],\"status\":\"" + (count > 0 ? "OK" : "ZERO_RESULTS") + "\"}";
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
