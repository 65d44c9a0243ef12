/*
 * DataServicesStandIn - stand-in for the three public data services FragmentIndex calls over plain
 * HTTP: the Baidu geocoder (api.map.baidu.com), the PM2.5 feed (www.pm25.in) and the weather
 * feed (www.weather.com.cn). One HTTP server on 0.0.0.0:80 picks the service by the Host header.
 * Plain JDK 17, single file, no state beyond the fixed city table.
 *
 * Run:  java stubs/servers/DataServicesStandIn.java
 *
 *   Host api.map.baidu.com   GET /geocoder?location=<lat>,<lng>&output=json&key=..
 *       -> {"status":"OK","result":{"location":{"lat":..,"lng":..},"formatted_address":"<city>",
 *           "addressComponent":{"city":"<city>"}}}  for the table city nearest to the point;
 *          400 {"status":"INVALID_PARAMETERS"} when location is missing or not two numbers.
 *   Host www.pm25.in         GET /api/querys/pm2_5.json?city=<name, with or without 市>&token=..
 *       -> [{"area":"<name>","pm2_5":<int>,"quality":"..","position_name":null,"station_code":null,
 *            "time_point":"yyyy-MM-ddTHH:00:00"}]  (one entry: the city average, which the app
 *          reads as the last element); unknown city 404 {"error":..}.
 *   Host www.weather.com.cn  GET /data/cityinfo/<code>.html
 *       -> {"weatherinfo":{"city":"<name>","cityid":"<code>","temp1":"5℃","temp2":"-3℃",
 *           "weather":"晴","ptime":"HH:mm"}}; unknown code 404.
 * Any other host or path: 404. Replies are UTF-8, Content-Type application/json; charset=utf-8.
 * Each request is logged to stdout as "<Host> <METHOD> <path?query> -> <status>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class DataServicesStandIn {

    record City(String name, double lat, double lng, String code, int pm25, String weather, String temp1, String temp2) {
        String shortName() { return name.endsWith("市") ? name.substring(0, name.length() - 1) : name; }
    }

    static final List<City> CITIES = List.of(
            new City("北京市", 39.9042, 116.4074, "101010100", 75, "晴", "5℃", "-3℃"),
            new City("上海市", 31.2304, 121.4737, "101020100", 48, "多云", "12℃", "6℃"),
            new City("广州市", 23.1291, 113.2644, "101280101", 35, "阴", "22℃", "16℃"),
            new City("深圳市", 22.5431, 114.0579, "101280601", 28, "小雨", "23℃", "18℃"));

    record Reply(int status, String body) {}

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("0.0.0.0", 80), 50);
        server.createContext("/", DataServicesStandIn::handle);
        server.start();
        System.out.println("DataServicesStandIn listening on http://0.0.0.0:80");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Reply r;
        if (!ex.getRequestMethod().equals("GET")) r = new Reply(405, "{\"error\":\"GET only\"}");
        else if (host.equals("api.map.baidu.com") && path.equals("/geocoder")) r = geocoder(param(query, "location"));
        else if (host.equals("www.pm25.in") && path.equals("/api/querys/pm2_5.json")) r = pm25(param(query, "city"));
        else if (host.equals("www.weather.com.cn") && path.startsWith("/data/cityinfo/") && path.endsWith(".html"))
            r = weather(path.substring("/data/cityinfo/".length(), path.length() - ".html".length()));
        else r = new Reply(404, "{\"error\":\"not found\"}");

        byte[] out = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.println(host + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        System.out.flush();
    }

    static Reply geocoder(String location) {
        String[] ll = location == null ? new String[0] : location.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            return new Reply(400, "{\"status\":\"INVALID_PARAMETERS\"}");
        }
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : CITIES) {
            double d = distance(lat, lng, c.lat(), c.lng());
            if (d < bestD) { bestD = d; best = c; }
        }
        return new Reply(200, "{\"status\":\"OK\",\"result\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "},"
                + "\"formatted_address\":" + q(best.name()) + ",\"addressComponent\":{\"city\":" + q(best.name()) + "}}}");
    }

    static Reply pm25(String city) {
        City c = find(city);
        if (c == null) return new Reply(404, "{\"error\":\"unknown city\"}");
        String hour = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        return new Reply(200, "[{\"area\":" + q(c.shortName()) + ",\"pm2_5\":" + c.pm25() + ",\"quality\":" + q(quality(c.pm25()))
                + ",\"position_name\":null,\"station_code\":null,\"time_point\":" + q(hour) + "}]");
    }

    static Reply weather(String code) {
        for (City c : CITIES) {
            if (c.code().equals(code)) {
                String ptime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
                return new Reply(200, "{\"weatherinfo\":{\"city\":" + q(c.shortName()) + ",\"cityid\":" + q(c.code())
                        + ",\"temp1\":" + q(c.temp1()) + ",\"temp2\":" + q(c.temp2()) + ",\"weather\":" + q(c.weather())
                        + ",\"ptime\":" + q(ptime) + "}}");
            }
        }
        return new Reply(404, "{\"error\":\"unknown city code\"}");
    }

    static City find(String name) {
        if (name == null) return null;
        for (City c : CITIES) if (c.name().equals(name) || c.shortName().equals(name)) return c;
        return null;
    }

    /* China's air-quality bands for a PM2.5 value in ug/m3. */
    static String quality(int pm) {
        return pm <= 35 ? "优" : pm <= 75 ? "良" : pm <= 115 ? "轻度污染" : pm <= 150 ? "中度污染" : pm <= 250 ? "重度污染" : "严重污染";
    }

    /* Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /* Value of one query parameter, percent-decoded as UTF-8; null when absent. */
    static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(name))
                return eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
