/*
 * Serves JSON, HTML, text and PNG answers from a JDK HttpServer on the loopback address, which the
 * constructor starts after Gson reads data.json into the nested Data classes. handle parses the
 * query, stores the Host header in the shared requestHost field for camera image links, and
 * dispatches on the path. A null answer, or any RuntimeException from a missing, malformed or
 * unknown parameter, yields status 200 with an empty body. Distances use a flat approximation in
 * miles, and Road.nearestPoint and milesTo place points along roads. Only names added through
 * setPaid are reported active or may read routes.
 */
package trafficserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's traffic server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server, listening on 127.0.0.1. It answers every URL that the app's Settings
 * builds, computing each answer from data.json beside this file and from the request. An unknown
 * id or an empty field gets an empty body, as a failed download does.
 *
 * Sign-in is a plain stand-in: a non-empty name and password get an account id, and the account
 * is unpaid (not active) unless a test's own call to setPaid marks that name paid.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=trafficserver.TrafficServer -Dexec.args=PORT
 */
public class TrafficServer {

    private static final double MILES_PER_DEGREE = 69.17;

    private final Data data;
    private final HttpServer server;
    private final Set<String> paidNames = ConcurrentHashMap.newKeySet();
    /** Host and port that the current request named: camera image URLs point back to them. */
    private String requestHost;

    public TrafficServer(int port) throws IOException {
        data = new Gson().fromJson(new InputStreamReader(
            TrafficServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TrafficServer server = new TrafficServer(Integer.parseInt(args[0]));
        System.out.println("Traffic server stand-in on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests alone: nothing else makes an account paid. */
    public void setPaid(String name, boolean paid) {
        if (paid)
            paidNames.add(name);
        else
            paidNames.remove(name);
    }

    /** For tests alone: the minimum version that the version URL answers. */
    public void setMinVersionCode(int minVersionCode) {
        data.version.minVersionCode = minVersionCode;
    }

    // ===========================================================================
    // REQUESTS
    // ===========================================================================

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requestHost = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        byte[] body;
        try {
            Object answer;
            switch (path) {
                case "/map/": answer = mapPage(query); type = "text/html"; break;
                case "/api/version": answer = data.version; break;
                case "/api/locations": answer = obj("sections", data.locations); break;
                case "/api/mapdetails": answer = mapDetails(query); break;
                case "/api/road": answer = roadDetails(query); break;
                case "/api/incident": answer = incidentDetails(query); break;
                case "/api/login": answer = login(query); break;
                case "/api/account": answer = account(query.get("user")); break;
                case "/api/routes": answer = routes(query); break;
                case "/api/routesummary": answer = routeSummary(query); break;
                case "/api/routedetails": answer = routeDetails(query); break;
                case "/privacy.txt": answer = data.privacy; type = "text/plain"; break;
                case "/terms.txt": answer = data.terms; type = "text/plain"; break;
                default: answer = cameraImage(path); type = "image/png"; break;
            }
            if (answer == null)
                body = new byte[0];
            else if (answer instanceof byte[])
                body = (byte[]) answer;
            else if (answer instanceof String)
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            else
                body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException x) {
            // A missing or malformed parameter is answered like an unknown id.
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String clock(int minutesAgo) {
        return new SimpleDateFormat("h:mm a", Locale.US)
            .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return MILES_PER_DEGREE * Math.hypot(dx, lat2 - lat1);
    }

    // ===========================================================================
    // MAP
    // ===========================================================================

    /** The map page: the page script itself is the real server's; this one names what it shows. */
    private String mapPage(Map<String, String> query) {
        String subRegion = query.get("subRegion");
        String region = query.get("region");
        String lat = query.get("lat"), lon = query.get("lon"), zoom = query.get("zoom");
        if (subRegion != null && !subRegion.equalsIgnoreCase("GPS")) {
            Location location = findLocation(subRegion);
            region = location.region;
            lat = Double.toString(location.lat);
            lon = Double.toString(location.lon);
            zoom = "12";
        }
        return "<!DOCTYPE html><html><head><title>Traffic map</title></head><body><div id=\"map\""
            + " data-region=\"" + region + "\" data-lat=\"" + lat + "\" data-lon=\"" + lon
            + "\" data-zoom=\"" + zoom + "\" data-follow=\""
            + ("GPS".equalsIgnoreCase(subRegion) || "true".equals(query.get("follow"))) + "\"></div></body></html>";
    }

    private Location findLocation(String subRegion) {
        for (LocationSection section : data.locations)
            for (Location location : section.locations)
                if (subRegion.equals(location.subRegion))
                    return location;
        throw new IllegalArgumentException(subRegion);
    }

    /** Incidents, roads and cameras within a radius that halves with each zoom level. */
    private Object mapDetails(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        double radius = 3.0 * Math.pow(2, 12 - Integer.parseInt(query.get("zoom")));
        List<Object> incidents = new ArrayList<>(), freeways = new ArrayList<>(), cameras = new ArrayList<>();
        for (Incident incident : data.incidents)
            if (miles(lat, lon, incident.lat, incident.lon) <= radius)
                incidents.add(incidentRow(incident));
        for (Road road : data.roads) {
            Point near = road.nearestPoint(lat, lon);
            if (miles(lat, lon, near.lat, near.lon) <= radius)
                freeways.add(obj("id", road.id, "postmile", road.milesTo(near), "name", road.name));
        }
        for (Camera camera : data.cameras)
            if (miles(lat, lon, camera.lat, camera.lon) <= radius)
                cameras.add(cameraRow(camera));
        return obj("time", clock(0), "incidents", incidents, "freeways", freeways, "cameras", cameras);
    }

    private Object incidentRow(Incident incident) {
        return obj("type", "incident", "id", incident.id, "severity", incident.severity, "name", incident.name,
            "location", incident.location, "time", clock(incident.minutesAgo));
    }

    private Object cameraRow(Camera camera) {
        return obj("type", "camera", "id", camera.id, "orientation", camera.orientation,
            "roadName", findRoad(camera.road).name, "description", camera.description,
            "provider", camera.provider, "url", "http://" + requestHost + "/camera/" + camera.id + ".png");
    }

    // ===========================================================================
    // ROADS
    // ===========================================================================

    private Road findRoad(int id) {
        for (Road road : data.roads)
            if (road.id == id)
                return road;
        throw new IllegalArgumentException("road " + id);
    }

    /**
     * The road's sections, with the section and the row (both from 0) of the point nearest to the
     * given one.
     */
    private Object roadDetails(Map<String, String> query) {
        Road road = findRoad(Integer.parseInt(query.get("id")));
        Point near = road.nearestPoint(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        List<Object> sections = new ArrayList<>();
        int nearSection = 0, nearItem = 0;
        for (Section section : road.sections) {
            List<Object> items = sectionItems(road, section.points);
            int index = items.indexOf(speedRow(near));
            if (index >= 0) {
                nearSection = sections.size();
                nearItem = index;
            }
            sections.add(obj("name", section.name, "items", items));
        }
        return obj("region", road.region, "time", clock(0), "nearSectionIndex", nearSection,
            "nearItemIndex", nearItem, "sections", sections);
    }

    /** Incidents near the given points, a speed row for each point, then the cameras near them. */
    private List<Object> sectionItems(Road road, List<Point> points) {
        List<Object> items = new ArrayList<>();
        for (Incident incident : data.incidents)
            if (incident.road == road.id && points.contains(road.nearestPoint(incident.lat, incident.lon)))
                items.add(incidentRow(incident));
        for (Point point : points)
            items.add(speedRow(point));
        for (Camera camera : data.cameras)
            if (camera.road == road.id && points.contains(road.nearestPoint(camera.lat, camera.lon)))
                items.add(cameraRow(camera));
        return items;
    }

    private Object speedRow(Point point) {
        Map<String, Object> row = obj("type", "speed", "name", point.name, "speed", point.speed,
            "hovSpeed", point.hovSpeed, "speedLimit", point.speedLimit);
        for (Camera camera : data.cameras)
            if (camera.id == point.camera)
                row.put("camera", cameraRow(camera));
        return row;
    }

    private Object incidentDetails(Map<String, String> query) {
        int id = Integer.parseInt(query.get("id"));
        for (Incident incident : data.incidents)
            if (incident.id == id) {
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < incident.details.size(); i++)
                    items.add(obj("detail", incident.details.get(i), "time", clock(incident.minutesAgo - i)));
                return obj("time", clock(0), "items", items);
            }
        return null;
    }

    // ===========================================================================
    // ACCOUNTS AND ROUTES
    // ===========================================================================

    private Object login(Map<String, String> query) {
        String name = query.get("name"), password = query.get("password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty())
            return null;
        return account("u-" + name);
    }

    private Object account(String id) {
        if (id == null || !id.startsWith("u-") || id.length() == 2)
            return null;
        boolean paid = paidNames.contains(id.substring(2));
        return obj("id", id, "active", paid, "renewal", paid ? "monthly" : "", "isTrial", false);
    }

    /** Routes belong to paid accounts only; anyone else gets an empty body. */
    private void checkPaid(Map<String, String> query) {
        String user = query.get("user");
        if (user == null || !user.startsWith("u-") || !paidNames.contains(user.substring(2)))
            throw new IllegalArgumentException("not a paid account");
    }

    private Route findRoute(Map<String, String> query) {
        checkPaid(query);
        int id = Integer.parseInt(query.get("id"));
        for (Route route : data.routes)
            if (route.id == id)
                return route;
        throw new IllegalArgumentException("route " + id);
    }

    private Object routes(Map<String, String> query) {
        checkPaid(query);
        List<Object> routes = new ArrayList<>();
        Object active = null;
        for (Route route : data.routes) {
            routes.add(routeRow(route));
            if (route.id == data.activeRoute)
                active = routeRow(route);
        }
        return obj("time", clock(0), "active", active, "routes", routes);
    }

    private Object routeRow(Route route) {
        double length = 0, minutes = 0, limits = 0;
        for (Segment segment : route.segments) {
            Road road = findRoad(segment.road);
            length += segment.length(road);
            minutes += segment.minutes(road);
            limits += segment.speedLimit(road);
        }
        return obj("id", route.id, "name", route.name, "length", length, "time", Math.round(minutes) + " min",
            "speed", length * 60 / minutes, "speedLimit", limits / route.segments.size());
    }

    private Object routeSummary(Map<String, String> query) {
        Route route = findRoute(query);
        List<Object> segments = new ArrayList<>();
        for (Segment segment : route.segments) {
            Road road = findRoad(segment.road);
            double length = segment.length(road), minutes = segment.minutes(road);
            segments.add(obj("index", segments.size(), "roadName", road.name, "time", Math.round(minutes) + " min",
                "length", length, "speed", length * 60 / minutes, "speedLimit", segment.speedLimit(road),
                "ramps", segment.ramps));
        }
        return obj("time", clock(0), "segments", segments);
    }

    /** A section per segment, named after its road, with the rows of the segment's points. */
    private Object routeDetails(Map<String, String> query) {
        Route route = findRoute(query);
        List<Object> sections = new ArrayList<>();
        for (Segment segment : route.segments) {
            Road road = findRoad(segment.road);
            sections.add(obj("name", road.name, "items", sectionItems(road, segment.points(road))));
        }
        return obj("region", findRoad(route.segments.get(0).road).region, "time", clock(0),
            "nearSectionIndex", 0, "nearItemIndex", 0, "sections", sections);
    }

    // ===========================================================================
    // CAMERA IMAGES
    // ===========================================================================

    private byte[] cameraImage(String path) {
        if (!path.startsWith("/camera/") || !path.endsWith(".png"))
            return null;
        int id = Integer.parseInt(path.substring(8, path.length() - 4));
        for (Camera camera : data.cameras)
            if (camera.id == id) {
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.decode(camera.color).getRGB();
                for (int y = 0; y < 240; y++)
                    for (int x = 0; x < 320; x++)
                        image.setRGB(x, y, rgb);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", png);
                } catch (IOException x) {
                    throw new IllegalStateException(x);
                }
                return png.toByteArray();
            }
        return null;
    }

    // ===========================================================================
    // DATA (data.json)
    // ===========================================================================

    static class Data {
        Version version;
        String privacy, terms;
        List<LocationSection> locations;
        List<Road> roads;
        List<Incident> incidents;
        List<Camera> cameras;
        List<Route> routes;
        int activeRoute;
    }

    static class Version {
        int latestVersionCode, minVersionCode;
        String latestVersionName, latestMsg;
    }

    static class LocationSection {
        String name;
        List<Location> locations;
    }

    static class Location {
        String displayName, subRegion, region;
        double lat, lon;
    }

    static class Road {
        int id;
        String name, region;
        List<Section> sections;

        List<Point> points() {
            List<Point> points = new ArrayList<>();
            for (Section section : sections)
                points.addAll(section.points);
            return points;
        }

        Point nearestPoint(double lat, double lon) {
            Point nearest = null;
            for (Point point : points())
                if (nearest == null || miles(lat, lon, point.lat, point.lon) < miles(lat, lon, nearest.lat, nearest.lon))
                    nearest = point;
            return nearest;
        }

        /** Miles along the road from its first point. */
        double milesTo(Point to) {
            List<Point> points = points();
            double length = 0;
            for (int i = 1; i <= points.indexOf(to); i++)
                length += miles(points.get(i - 1).lat, points.get(i - 1).lon, points.get(i).lat, points.get(i).lon);
            return length;
        }
    }

    static class Section {
        String name;
        List<Point> points;
    }

    static class Point {
        String name;
        double lat, lon;
        int speed, hovSpeed, speedLimit, camera;
    }

    static class Incident {
        int id, road, severity, minutesAgo;
        String name, location;
        double lat, lon;
        List<String> details;
    }

    static class Camera {
        int id, road;
        String orientation, description, provider, color;
        double lat, lon;
    }

    static class Route {
        int id;
        String name;
        List<Segment> segments;
    }

    static class Segment {
        int road, from, to;
        String ramps;

        List<Point> points(Road road) {
            return road.points().subList(from, to + 1);
        }

        double length(Road road) {
            return road.milesTo(road.points().get(to)) - road.milesTo(road.points().get(from));
        }

        /** Travel time over the points with a reading; a point without one counts at its limit. */
        double minutes(Road road) {
            double speeds = 0;
            for (Point point : points(road))
                speeds += point.speed > 0 ? point.speed : point.speedLimit;
            return length(road) * 60 / (speeds / points(road).size());
        }

        double speedLimit(Road road) {
            double limits = 0;
            for (Point point : points(road))
                limits += point.speedLimit;
            return limits / points(road).size();
        }
    }
}
