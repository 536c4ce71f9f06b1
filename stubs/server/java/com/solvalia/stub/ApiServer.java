/*
 * Stand-in for the app's web service: the JSON API that MPApiClient calls (login, accounts,
 * parking offers, car parks, credit cards, bookings, owner acceptance, notifications, reviews,
 * promo codes, e-mail sign-up per city), the place list that the address field suggests from, the
 * web pages opened in MPWebviewActivity (credit card, add a spot) and the facility icons.
 * State lives in memory, loaded at start from data.json (dates there are hour offsets from start).
 * Every answer is {"success": true, "result": ...} or {"success": false, "error": ...}; an unknown
 * access_token, or none where a user is needed, gets HTTP 401.
 */
package com.solvalia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request passes through one synchronized handler, so only one exchange at a time touches
 * the in-memory lists and the token map, even though each exchange is read on its own thread. The
 * handler merges query, form or multipart fields into one map and takes the method from
 * X-HTTP-METHOD-Override when that header is sent. It then resolves access_token to a user and
 * hands over to route, which tries each path in a fixed order and ends in a 404. Endpoints change
 * the shared lists directly and draw every new id, including upload file names, from the one
 * counter seq. Answers come from the JSON view methods, which work on deep copies or fresh objects
 * and leave out passwords, social links, owner ids and rates. A booking's stored status is always
 * read through status(), so a waiting or active booking whose end has passed shows as ended. Seed
 * booking, review and notification times are fixed once, at construction, from the start time, so
 * their place relative to now shifts while the server runs.
 */
public class ApiServer {

    private static final long H = 3600_000L;
    private static final String[] PREFIXES = {"33", "32", "41", "44", "49", "34", "39"};
    private static final String DEFAULT_AVATAR = "/img/avatar/avatar.jpg";
    /** Paths whose calls need a logged-in user. */
    private static final Pattern NEEDS_USER =
            Pattern.compile("/api/(me/|socialproviders|bookings|notifications|acceptorrefuses|users/\\d).*");

    private final HttpServer http;
    private final String base;
    private final Random random = new Random();
    private final JsonArray places;
    private final JsonObject discounts;
    private final List<JsonObject> users = new ArrayList<>(), carParks = new ArrayList<>(),
            bookings = new ArrayList<>(), reviews = new ArrayList<>(), notifications = new ArrayList<>(),
            cards = new ArrayList<>(), signups = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int seq = 1000;
    private long placesModified;

    /** One answer: status, content type, body, an optional redirect target and Last-Modified date. */
    private static class Resp {
        int status; String type; byte[] body; String location; long modified;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        // One connection that never sends a whole request (the app asks for pictures over https)
        // must not hold up the others: each exchange is read on its own thread.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));

        JsonObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("/com/solvalia/stub/data.json")) {
            seed = JsonParser.parseString(new String(in.readAllBytes(), UTF_8).replace("{base}", base)).getAsJsonObject();
        }
        long t0 = System.currentTimeMillis();
        places = seed.getAsJsonArray("places");
        placesModified = t0;
        discounts = seed.getAsJsonObject("discounts");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            // Seed dates are local times: they get the offset that fmt writes.
            JsonObject pr = e.getAsJsonObject().getAsJsonObject("profile");
            for (String k : new String[]{"birthdate", "created_at"}) {
                if (pr.has(k)) pr.addProperty(k, fmt(parse("yyyy-MM-dd'T'HH:mm:ss", str(pr, k)).getTime()));
            }
            users.add(e.getAsJsonObject());
        }
        seed.getAsJsonArray("car_parks").forEach(e -> carParks.add(e.getAsJsonObject()));
        seed.getAsJsonArray("cards").forEach(e -> cards.add(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("bookings")) {
            JsonObject b = e.getAsJsonObject();
            b.addProperty("start", t0 + (long) (b.get("start_h").getAsDouble() * H));
            b.addProperty("end", t0 + (long) (b.get("end_h").getAsDouble() * H));
            b.addProperty("price", stayPrice(find(carParks, "id", str(b, "car_park_id")), b.get("start").getAsLong(), b.get("end").getAsLong()));
            b.addProperty("serial", String.format("SV-%06d", b.get("id").getAsInt()));
            bookings.add(b);
        }
        for (String list : new String[]{"reviews", "notifications"}) {
            for (JsonElement e : seed.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("date", t0 + (long) (o.get("at_h").getAsDouble() * H));
                (list.equals("reviews") ? reviews : notifications).add(o);
            }
        }
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return base; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).base());
    }

    // ------------------------------------------------------------------ request handling

    private synchronized void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Map<String, String> p = new HashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            // Raw UTF-8 in the request line arrives byte by byte as ISO-8859-1 chars.
            if (q != null) parseForm(new String(q.getBytes(ISO_8859_1), UTF_8), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            byte[][] file = new byte[1][];
            String[] fileName = new String[1];
            if (ctype != null && ctype.startsWith("multipart/form-data")) {
                parseMultipart(body, ctype, p, file, fileName);
            } else {
                parseForm(new String(body, UTF_8), p);
            }
            String method = ex.getRequestHeaders().getFirst("X-HTTP-METHOD-Override");
            method = method != null ? method.toUpperCase() : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();

            String token = p.get("access_token");
            JsonObject me = null;
            if (token != null && !token.isEmpty()) {
                Integer uid = tokens.get(token);
                if (uid == null) {
                    r = error(401, "Invalid access token");
                    send(ex, r);
                    return;
                }
                me = find(users, "id", "" + uid);
            }
            if (me == null && NEEDS_USER.matcher(path).matches()) {
                r = error(401, "Access token required");
            } else {
                r = route(method, path, p, file[0], fileName[0], me);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = status(500, fail("Server error: " + e));
        }
        send(ex, r);
    }

    private void send(HttpExchange ex, Resp r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        if (r.modified > 0) {
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(r.modified).atZone(ZoneOffset.UTC)));
        }
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        }
        ex.close();
    }

    private Resp route(String method, String path, Map<String, String> p, byte[] file, String fileName, JsonObject me) throws IOException {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m;
        if (post && path.equals("/api/user/login")) return login(p);
        if (post && path.equals("/api/users")) return createUser(p);
        if (post && path.equals("/api/socialproviders.json")) return linkSocial(p, me);
        if ((m = match("/api/users/(\\d+)\\.json", path)) != null && method.equals("PUT")) return updateUser(m.group(1), p, file, fileName, me);
        if (post && path.equals("/api/users/passwords.json")) {
            JsonObject u = byEmail(p.get("email"));
            return u == null ? fail("No account uses this email address.")
                    : ok(new JsonPrimitive("A link to reset your password has been sent to " + str(u, "email") + "."));
        }
        if (post && path.equals("/")) {
            String email = p.get("email"), city = p.get("city");
            if (!validEmail(email) || city == null || city.trim().isEmpty()) return fail("Please give a valid email and a city.");
            JsonObject s = new JsonObject();
            s.addProperty("email", email);
            s.addProperty("city", city.trim());
            signups.add(s);
            return ok(new JsonPrimitive("Thank you! We will let you know as soon as we open in " + city.trim() + "."));
        }
        if (get && path.equals("/ios/test/en_autocomplete.json")) return placeList();
        if (get && path.equals("/api/offers.json")) return offers(p);
        if (get && (m = match("/api/carparks/(\\d+)\\.json", path)) != null) {
            JsonObject cp = find(carParks, "id", m.group(1));
            return cp == null ? fail("Unknown spot.") : ok(carParkJson(cp));
        }
        if (get && (m = match("/api/carparks/(\\d+)/reviews\\.json", path)) != null) {
            JsonArray a = new JsonArray();
            reviewsOf(m.group(1)).forEach(rv -> a.add(reviewJson(rv)));
            return ok(a);
        }
        if (get && path.equals("/api/me/creditcards.json")) {
            JsonArray a = new JsonArray();
            for (JsonObject c : cards) {
                if (same(c, "user", me, "id")) {
                    JsonObject o = c.deepCopy();
                    o.remove("user");
                    a.add(o);
                }
            }
            JsonObject res = new JsonObject();
            res.add("cards", a);
            return ok(res);
        }
        if ((m = match("/webview/[^/]+/credit_card/(\\d+)/add", path)) != null && (get || post)) return cardPage(m.group(1), post, p);
        if (match("/webview/[^/]+/carpark/add", path) != null && (get || post)) return spotPage(post, p);
        if (post && path.equals("/discount-code/checking")) {
            JsonObject cp = find(carParks, "id", p.get("carParkId"));
            long from = wsDate(p.get("startingDate")), to = wsDate(p.get("endingDate"));
            double price = cp != null && from > 0 && to > from ? stayPrice(cp, from, to) : number(p.get("price"), 0);
            Double discounted = discounted(price, p.get("discount"));
            if (discounted == null) return fail("This promo code is not valid.");
            JsonObject res = new JsonObject();
            res.addProperty("price", discounted);
            return ok(res);
        }
        if (post && path.equals("/api/bookings.json")) return book(p, me);
        if (get && path.equals("/api/me/bookings.json")) {
            boolean owner = "owner".equals(p.get("subject"));
            long now = System.currentTimeMillis();
            JsonArray a = new JsonArray();
            for (JsonObject b : bookings) {
                if (owner ? same(find(carParks, "id", str(b, "car_park_id")), "owner_id", me, "id") && b.get("end").getAsLong() > now
                          : same(b, "driver_id", me, "id")) {
                    JsonObject o = bookingJson(b);
                    // The owner's list gives every stay's price before any promo.
                    if (owner && !o.has("non_remised_price")) o.add("non_remised_price", b.get("price"));
                    a.add(o);
                }
            }
            JsonObject res = new JsonObject();
            res.add("bookings", a);
            return ok(res);
        }
        if (get && (m = match("/api/bookings/(\\d+)\\.json", path)) != null) {
            JsonObject b = find(bookings, "id", m.group(1));
            if (b == null) return fail("Unknown booking.");
            if (!same(b, "driver_id", me, "id") && !same(find(carParks, "id", str(b, "car_park_id")), "owner_id", me, "id")) return fail("This is not your booking.");
            return ok(bookingJson(b));
        }
        if (get && path.equals("/api/acceptorrefuses/owner")) return acceptOrRefuse(p, me);
        if (get && path.equals("/api/notifications.json")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject n : notifications) if (same(n, "user", me, "id")) mine.add(n);
            mine.sort(Comparator.comparingLong((JsonObject n) -> n.get("date").getAsLong()).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject n : mine) {
                JsonObject o = new JsonObject();
                o.addProperty("message", str(n, "message"));
                o.addProperty("date", fmt(n.get("date").getAsLong()));
                o.addProperty("url", str(n, "url"));
                o.addProperty("urlMessage", str(n, "urlMessage"));
                a.add(o);
            }
            return ok(a);
        }
        if (get && path.equals("/api/me/bookings/to/review.json")) {
            JsonArray a = new JsonArray();
            for (JsonObject b : bookings) {
                if (same(b, "driver_id", me, "id") && status(b) == 6 && find(reviews, "booking_id", str(b, "id")) == null) a.add(bookingJson(b));
            }
            JsonObject res = new JsonObject();
            res.add("bookings", a);
            return ok(res);
        }
        if (post && (m = match("/api/bookings/(\\d+)/reviews\\.json", path)) != null) return review(m.group(1), p, me);
        if (get && (path.startsWith("/pictures/") && path.endsWith(".png") || match("/bundles/mobyparkcore/img/[\\w-]+-icon2\\.png", path) != null)) {
            return new Resp(200, "image/png", png(path));
        }
        if (get && uploads.containsKey(path)) {
            String type = URLConnection.guessContentTypeFromName(path);
            return new Resp(200, type != null ? type : "application/octet-stream", uploads.get(path));
        }
        return status(404, fail("Not found: " + method + " " + path));
    }

    // ------------------------------------------------------------------ endpoints

    private Resp login(Map<String, String> p) {
        JsonObject u = null;
        if (p.get("email") != null) {
            u = byEmail(p.get("email"));
            if (u == null || !str(u, "password").equals(p.get("password"))) return fail("Wrong email or password.");
        } else {
            String provider = p.get("provider"), uid = p.get("uid");
            for (JsonObject x : users) {
                JsonObject s = x.getAsJsonObject("social");
                if (provider != null && uid != null && s != null && uid.equals(str(s, provider))) u = x;
            }
            if (u == null) return fail("No account is linked to this " + provider + " login.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("id").getAsInt());
        JsonObject access = new JsonObject();
        access.addProperty("access_token", token);
        JsonObject res = new JsonObject();
        res.add("access", access);
        res.add("user", userJson(u));
        return ok(res);
    }

    private Resp createUser(Map<String, String> p) {
        String email = p.get("email"), password = p.get("password");
        if (!validEmail(email)) return fail("Please enter a valid email address.");
        if (password == null || password.isEmpty()) return fail("Please enter a password.");
        if (byEmail(email) != null) return fail("This email address is already used by another account.");
        JsonObject pr = new JsonObject();
        pr.addProperty("firstname", p.getOrDefault("profile[firstname]", ""));
        pr.addProperty("lastname", p.getOrDefault("profile[lastname]", ""));
        pr.addProperty("gender", gender(p.get("profile[gender]")));
        pr.addProperty("description", "");
        pr.addProperty("city", "");
        pr.addProperty("company_name", "");
        pr.addProperty("is_company", false);
        setPhone(pr, p.get("profile[phoneNumber]"));
        JsonObject picture = new JsonObject();
        picture.addProperty("url", DEFAULT_AVATAR);
        pr.add("picture", picture);
        pr.addProperty("created_at", fmt(System.currentTimeMillis()));
        JsonObject u = new JsonObject();
        u.addProperty("id", ++seq);
        u.addProperty("email", email.trim());
        u.addProperty("password", password);
        u.addProperty("email_validated", false);
        u.add("profile", pr);
        users.add(u);
        return ok(userJson(u));
    }

    private Resp linkSocial(Map<String, String> p, JsonObject me) {
        String provider = p.get("provider"), id = p.get("providerId");
        if (provider == null || provider.isEmpty() || id == null || id.isEmpty()) return fail("Missing provider or provider id.");
        for (JsonObject x : users) {
            if (x != me && x.has("social") && id.equals(str(x.getAsJsonObject("social"), provider))) return fail("This " + provider + " account is already linked to another user.");
        }
        if (!me.has("social")) me.add("social", new JsonObject());
        me.getAsJsonObject("social").addProperty(provider, id);
        return ok(userJson(me));
    }

    private Resp updateUser(String id, Map<String, String> p, byte[] file, String fileName, JsonObject me) {
        if (!id.equals(str(me, "id"))) return fail("You can only update your own account.");
        String email = p.get("email"), birth = p.get("profile[birthdate]");
        boolean newEmail = email != null && !email.trim().isEmpty() && !email.trim().equalsIgnoreCase(str(me, "email"));
        if (newEmail && !validEmail(email)) return fail("Please enter a valid email address.");
        if (newEmail && byEmail(email) != null) return fail("This email address is already used by another account.");
        Date birthDate = null;
        if (birth != null && !birth.isEmpty()) {
            birthDate = parse("yyyy-MM-dd", birth);
            if (birthDate == null) return fail("The birth date is not valid.");
        }
        JsonObject pr = me.getAsJsonObject("profile");
        if (newEmail) {
            me.addProperty("email", email.trim());
            me.addProperty("email_validated", false);
        }
        if (p.get("profile[gender]") != null) pr.addProperty("gender", gender(p.get("profile[gender]")));
        for (String k : new String[]{"firstname", "lastname", "description"}) {
            if (p.get("profile[" + k + "]") != null) pr.addProperty(k, p.get("profile[" + k + "]"));
        }
        if (birthDate != null) pr.addProperty("birthdate", fmt(birthDate.getTime()));
        setPhone(pr, p.get("profile[phoneNumber]"));
        if (file != null) {
            String ext = fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".png";
            String name = "/uploads/" + (++seq) + ext;
            uploads.put(name, file);
            JsonObject picture = new JsonObject();
            picture.addProperty("url", base + name);
            pr.add("picture", picture);
        }
        JsonObject res = new JsonObject();
        res.add("user", userJson(me));
        return ok(res);
    }

    private Resp offers(Map<String, String> p) {
        JsonObject res = new JsonObject();
        JsonArray offers = new JsonArray();
        res.add("offers", offers);
        double lat, lon;
        if (p.get("latitude") != null && p.get("longitude") != null) {
            lat = number(p.get("latitude"), 0);
            lon = number(p.get("longitude"), 0);
        } else {
            JsonObject place = null;
            String q = p.get("q") == null ? "" : p.get("q").trim();
            for (JsonElement e : places) {
                JsonObject pl = e.getAsJsonObject();
                if (str(pl, "title").equalsIgnoreCase(q)) { place = pl; break; }
                if (place == null && str(pl, "town").equalsIgnoreCase(q)) place = pl;
            }
            if (place == null) return ok(res);
            lat = place.get("latitude").getAsDouble();
            lon = place.get("longitude").getAsDouble();
        }
        double radius = number(p.get("distance"), 20);
        long now = System.currentTimeMillis();
        long from = p.get("from") != null ? wsDate(p.get("from")) : now;
        long to = p.get("to") != null ? wsDate(p.get("to")) : from + 24 * H;
        if (from < 0 || to <= from) return fail("The dates of the stay are not valid.");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject cp : carParks) {
            JsonObject loc = cp.getAsJsonObject("location");
            double km = km(lat, lon, loc.get("latitude").getAsDouble(), loc.get("longitude").getAsDouble());
            if (km <= radius && isFree(cp, from, to)) {
                JsonObject o = new JsonObject();
                o.addProperty("price", stayPrice(cp, from, to));
                o.addProperty("walking_distance", Math.round(km * 1000));
                o.addProperty("distance", Math.round(km * 1000) / 1000.0);
                o.add("car_park", carParkJson(cp));
                found.add(o);
            }
        }
        found.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
        found.forEach(offers::add);
        return ok(res);
    }

    private Resp cardPage(String userId, boolean post, Map<String, String> p) {
        if (find(users, "id", userId) == null) return new Resp(404, "text/html; charset=utf-8", "<html><body>Unknown user</body></html>".getBytes(UTF_8));
        String error = "";
        if (post) {
            String number = p.getOrDefault("number", "").replaceAll("[\\s-]", "");
            if (number.matches("\\d{12,19}")) {
                JsonObject c = new JsonObject();
                c.addProperty("_id", ++seq);
                c.addProperty("_alias", "XXXX-XXXX-XXXX-" + number.substring(number.length() - 4));
                c.addProperty("user", Integer.parseInt(userId));
                cards.add(c);
                Resp r = new Resp(302, "text/html; charset=utf-8", new byte[0]);
                r.location = "mobyparkapp::addCard::1";
                return r;
            }
            error = "<p class=\"error\">The card number is not valid (12 to 19 digits).</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Add a card</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"><script>"
                + "function fillForm(number, month, year, cvv) { var f = document.forms[0];"
                + " f.number.value = number; f.month.value = month; f.year.value = year; f.cvv.value = cvv; }"
                + "</script></head><body><h1>Add a credit card</h1>" + error
                + "<form method=\"post\" action=\"\">"
                + "<p><label>Card number <input name=\"number\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label></p>"
                + "<p><label>Expiry month <input name=\"month\" size=\"2\" placeholder=\"MM\"></label>"
                + " <label>Expiry year <input name=\"year\" size=\"2\" placeholder=\"YY\"></label></p>"
                + "<p><label>CVV <input name=\"cvv\" size=\"4\"></label></p>"
                + "<p><a href=\"mobyparkapp::scan\">Scan my card</a></p>"
                + "<p><button type=\"submit\">Save the card</button></p></form></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    /** The place list as the app reads it, {"list":[{"title":...}, ...]}, dated by its last change. */
    private Resp placeList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : places) {
            JsonObject o = new JsonObject();
            o.addProperty("title", str(e.getAsJsonObject(), "title"));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        Resp r = json(200, o);
        r.modified = placesModified;
        return r;
    }

    /** The add-a-spot page: a form whose spot, once sent, is searchable at its address and town. */
    private Resp spotPage(boolean post, Map<String, String> p) {
        String error = "";
        if (post) {
            JsonObject owner = byEmail(p.get("email"));
            String address = p.getOrDefault("address", "").trim(), town = p.getOrDefault("town", "").trim();
            double lat = number(p.get("latitude"), Double.NaN), lon = number(p.get("longitude"), Double.NaN), rate = number(p.get("rate"), 0);
            if (owner == null) {
                error = "No account uses this email address.";
            } else if (address.isEmpty() || town.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon) || rate <= 0) {
                error = "Please give the address, town, latitude, longitude and a price per hour.";
            } else {
                JsonObject loc = new JsonObject();
                loc.addProperty("formatted_address", address);
                loc.addProperty("town", town);
                loc.addProperty("latitude", lat);
                loc.addProperty("longitude", lon);
                JsonObject cp = new JsonObject();
                cp.addProperty("id", ++seq);
                cp.addProperty("owner_id", owner.get("id").getAsInt());
                cp.addProperty("rate", rate);
                cp.addProperty("description", p.getOrDefault("description", ""));
                cp.add("location", loc);
                cp.addProperty("is_automatic", false);
                cp.addProperty("coming_soon", false);
                cp.addProperty("minimal_duration", "PT1H");
                cp.addProperty("access_time", "allDay");
                cp.addProperty("access_authorization", "unlimited");
                for (String k : new String[]{"access_type_description", "access_time_description", "shuttle_description", "special_offer"}) cp.addProperty(k, "");
                cp.add("facilities", new JsonArray());
                carParks.add(cp);
                JsonObject place = new JsonObject();
                place.addProperty("title", address);
                place.addProperty("town", town);
                place.addProperty("latitude", lat);
                place.addProperty("longitude", lon);
                places.add(place);
                placesModified = System.currentTimeMillis();
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Spot added</title></head><body>"
                        + "<h1>Your spot is online</h1><p>" + address + ", " + town + ": " + String.format(Locale.US, "%.2f", rate) + " € per hour.</p></body></html>";
                return new Resp(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
            }
            error = "<p class=\"error\">" + error + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Add a spot</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>Add a spot</h1>" + error
                + "<form method=\"post\" action=\"\">"
                + "<p><label>Your account's email <input name=\"email\" type=\"email\"></label></p>"
                + "<p><label>Address <input name=\"address\"></label></p>"
                + "<p><label>Town <input name=\"town\"></label></p>"
                + "<p><label>Latitude <input name=\"latitude\"></label> <label>Longitude <input name=\"longitude\"></label></p>"
                + "<p><label>Price per hour (€) <input name=\"rate\"></label></p>"
                + "<p><label>Description <textarea name=\"description\"></textarea></label></p>"
                + "<p><button type=\"submit\">Add my spot</button></p></form></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private Resp book(Map<String, String> p, JsonObject me) {
        JsonObject cp = find(carParks, "id", p.get("carParkId"));
        if (cp == null) return fail("Unknown spot.");
        if (bool(cp, "coming_soon")) return fail("This spot cannot be booked yet.");
        long from = wsDate(p.get("startingDate")), to = wsDate(p.get("endingDate"));
        if (from < 0 || to <= from) return fail("The dates of the stay are not valid.");
        if (!isFree(cp, from, to)) return fail("This spot is not free over the whole stay.");
        JsonObject card = find(cards, "_id", p.get("cardToken"));
        if (card == null || !same(card, "user", me, "id")) return fail("Unknown payment card.");
        double price = stayPrice(cp, from, to);
        String code = p.get("discount");
        Double discounted = null;
        if (code != null && !code.isEmpty()) {
            discounted = discounted(price, code);
            if (discounted == null) return fail("This promo code is not valid.");
        }
        boolean automatic = bool(cp, "is_automatic");
        JsonObject b = new JsonObject();
        int id = ++seq;
        b.addProperty("id", id);
        b.addProperty("serial", String.format("SV-%06d", id));
        b.addProperty("car_park_id", cp.get("id").getAsInt());
        b.addProperty("driver_id", me.get("id").getAsInt());
        b.addProperty("driver_phone_number", p.get("driverPhoneNumber"));
        b.addProperty("start", from);
        b.addProperty("end", to);
        b.addProperty("status", automatic ? 2 : 1);
        b.addProperty("price", discounted != null ? discounted : price);
        if (discounted != null) b.addProperty("non_remised_price", price);
        if (automatic && cp.has("axible_access") && "code".equals(str(cp.getAsJsonObject("axible_access"), "opening_mode"))) {
            b.addProperty("axible_code", String.format("%06d", random.nextInt(1_000_000)));
        }
        bookings.add(b);
        if (cp.has("owner_id")) {
            notify(cp.get("owner_id").getAsInt(), automatic
                    ? "Your spot at " + address(cp) + " has been booked (" + str(b, "serial") + ")."
                    : "New booking request " + str(b, "serial") + " for your spot at " + address(cp) + ": please accept or refuse it.",
                    "/user/booking/" + id + "/view", "See the booking");
        }
        return ok(bookingJson(b));
    }

    private Resp acceptOrRefuse(Map<String, String> p, JsonObject me) {
        JsonObject b = find(bookings, "id", p.get("booking_id"));
        if (b == null) return fail("Unknown booking.");
        JsonObject cp = find(carParks, "id", str(b, "car_park_id"));
        if (!same(cp, "owner_id", me, "id")) return fail("This booking is not on one of your spots.");
        if (status(b) != 1) return fail("This booking is not waiting for your answer.");
        String action = p.get("action");
        if (!"accept".equals(action) && !"refuse".equals(action)) return fail("Unknown action.");
        boolean accept = action.equals("accept");
        b.addProperty("status", accept ? 2 : 3);
        notify(b.get("driver_id").getAsInt(), "Your booking " + str(b, "serial") + " at " + address(cp)
                + (accept ? " has been accepted by the owner." : " has been refused by the owner."),
                "/user/booking/" + str(b, "id") + "/view", "See the booking");
        return ok(bookingJson(b));
    }

    private Resp review(String bookingId, Map<String, String> p, JsonObject me) {
        JsonObject b = find(bookings, "id", bookingId);
        if (b == null) return fail("Unknown booking.");
        if (!same(b, "driver_id", me, "id")) return fail("This is not your booking.");
        if (status(b) != 6) return fail("You can review a booking once it has ended.");
        if (find(reviews, "booking_id", bookingId) != null) return fail("You have already reviewed this booking.");
        int rank;
        try {
            rank = (int) Double.parseDouble(p.getOrDefault("rank", ""));
        } catch (NumberFormatException e) {
            rank = -1;
        }
        if (rank < 0 || rank > 5) return fail("The rank must be between 0 and 5.");
        JsonObject rv = new JsonObject();
        rv.addProperty("id", ++seq);
        rv.addProperty("booking_id", b.get("id").getAsInt());
        rv.addProperty("rank", rank);
        rv.addProperty("description", p.getOrDefault("description", ""));
        rv.addProperty("date", System.currentTimeMillis());
        reviews.add(rv);
        return ok(reviewJson(rv));
    }

    // ------------------------------------------------------------------ JSON views

    private JsonObject userJson(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        o.remove("social");
        int n = 0, sum = 0;
        for (JsonObject cp : carParks) {
            if (same(cp, "owner_id", u, "id")) {
                for (JsonObject rv : reviewsOf(str(cp, "id"))) { n++; sum += rv.get("rank").getAsInt(); }
            }
        }
        if (n > 0) {
            JsonObject avg = new JsonObject();
            avg.addProperty("rank", Math.round((float) sum / n));
            o.getAsJsonObject("profile").add("averageReview", avg);
        }
        return o;
    }

    private JsonObject publicProfile(JsonObject u, String... keys) {
        JsonObject pr = new JsonObject(), all = u.getAsJsonObject("profile");
        for (String k : keys) if (all.has(k)) pr.add(k, all.get(k).deepCopy());
        JsonObject o = new JsonObject();
        o.add("profile", pr);
        return o;
    }

    private JsonObject carParkJson(JsonObject cp) {
        JsonObject o = cp.deepCopy();
        o.remove("owner_id");
        o.remove("rate");
        JsonObject owner = find(users, "id", str(cp, "owner_id"));
        if (owner != null) o.add("owner", publicProfile(owner, "firstname", "lastname", "is_company", "company_name", "description", "picture"));
        List<JsonObject> rvs = reviewsOf(str(cp, "id"));
        double sum = 0;
        for (JsonObject rv : rvs) sum += rv.get("rank").getAsInt();
        o.addProperty("average_reviews", rvs.isEmpty() ? 0 : Math.round(sum / rvs.size() * 10) / 10.0);
        o.addProperty("count_reviews", rvs.size());
        return o;
    }

    private JsonObject bookingJson(JsonObject b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.get("id").getAsInt());
        o.addProperty("serial", str(b, "serial"));
        o.addProperty("status", status(b));
        o.add("price", b.get("price"));
        if (b.has("non_remised_price")) o.add("non_remised_price", b.get("non_remised_price"));
        o.addProperty("starting_date", fmt(b.get("start").getAsLong()));
        o.addProperty("ending_date", fmt(b.get("end").getAsLong()));
        o.add("car_park", carParkJson(find(carParks, "id", str(b, "car_park_id"))));
        if (b.has("axible_code")) {
            o.addProperty("axible_code", str(b, "axible_code"));
            JsonObject info = new JsonObject();
            info.addProperty("booking_kcode", str(b, "axible_code"));
            o.add("axible_informations", info);
        }
        return o;
    }

    private JsonObject reviewJson(JsonObject rv) {
        JsonObject o = new JsonObject();
        o.addProperty("id", rv.get("id").getAsInt());
        o.addProperty("rank", rv.get("rank").getAsInt());
        o.addProperty("description", str(rv, "description"));
        o.addProperty("updated_at", fmt(rv.get("date").getAsLong()));
        o.addProperty("booking_id", rv.get("booking_id").getAsInt());
        JsonObject b = find(bookings, "id", str(rv, "booking_id"));
        JsonObject driver = b == null ? null : find(users, "id", str(b, "driver_id"));
        if (driver != null) o.add("user", publicProfile(driver, "firstname", "lastname", "is_company", "company_name", "picture"));
        return o;
    }

    // ------------------------------------------------------------------ helpers

    /** A booking waiting (1) or active (2) whose end has passed reads as ended (6). */
    private static int status(JsonObject b) {
        int s = b.get("status").getAsInt();
        return (s == 1 || s == 2) && b.get("end").getAsLong() < System.currentTimeMillis() ? 6 : s;
    }

    private boolean isFree(JsonObject cp, long from, long to) {
        for (JsonObject b : bookings) {
            int s = b.get("status").getAsInt();
            if (str(b, "car_park_id").equals(str(cp, "id")) && (s == 1 || s == 2)
                    && b.get("start").getAsLong() < to && from < b.get("end").getAsLong()) return false;
        }
        return true;
    }

    /** Hourly rate times the hours started. */
    private static double stayPrice(JsonObject cp, long from, long to) {
        long hours = (to - from + H - 1) / H;
        return Math.round(cp.get("rate").getAsDouble() * hours * 100) / 100.0;
    }

    private Double discounted(double price, String code) {
        if (code == null || !discounts.has(code.trim().toUpperCase())) return null;
        double percent = discounts.get(code.trim().toUpperCase()).getAsDouble();
        return Math.round(price * (100 - percent)) / 100.0;
    }

    private List<JsonObject> reviewsOf(String carParkId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject rv : reviews) {
            JsonObject b = find(bookings, "id", str(rv, "booking_id"));
            if (b != null && str(b, "car_park_id").equals(carParkId)) l.add(rv);
        }
        l.sort(Comparator.comparingLong((JsonObject rv) -> rv.get("date").getAsLong()).reversed());
        return l;
    }

    private void notify(int userId, String message, String url, String urlMessage) {
        JsonObject n = new JsonObject();
        n.addProperty("user", userId);
        n.addProperty("message", message);
        n.addProperty("date", System.currentTimeMillis());
        n.addProperty("url", url);
        n.addProperty("urlMessage", urlMessage);
        notifications.add(n);
    }

    private static String address(JsonObject cp) {
        return str(cp.getAsJsonObject("location"), "formatted_address");
    }

    private JsonObject byEmail(String email) {
        for (JsonObject u : users) if (email != null && str(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Splits "+33612345678" into country code and national number using the known prefixes. */
    private static void setPhone(JsonObject pr, String phone) {
        if (phone == null || phone.isEmpty()) return;
        String digits = phone.replaceAll("[^0-9]", "");
        pr.remove("phone_country_code");
        for (String c : PREFIXES) {
            if (digits.startsWith(c)) {
                pr.addProperty("phone_country_code", c);
                digits = digits.substring(c.length());
                break;
            }
        }
        pr.addProperty("phone_national_number", digits);
        pr.addProperty("phone_number_validated", false);
    }

    private static String gender(String g) {
        return g != null && g.matches("mr|ms|mss") ? g : "mr";
    }

    private static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) if (value.equals(str(o, key))) return o;
        return null;
    }

    /** True when a.ak and b.bk are both present and equal. */
    private static boolean same(JsonObject a, String ak, JsonObject b, String bk) {
        String v = a == null ? null : str(a, ak);
        return v != null && b != null && v.equals(str(b, bk));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static double number(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Date parse(String pattern, String s) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        try {
            return s == null ? null : f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd HH:mm" in the default time zone, as epoch ms, or -1. */
    private static long wsDate(String s) {
        Date d = parse("yyyy-MM-dd HH:mm", s);
        return d == null ? -1 : d.getTime();
    }

    private static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(ms));
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A small picture whose colour depends on its path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect(55, 35, 50, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Text parts go into p; the (single) file part into file[0] / fileName[0]. */
    private static void parseMultipart(byte[] body, String ctype, Map<String, String> p, byte[][] file, String[] fileName) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) return;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) {
                file[0] = data.getBytes(ISO_8859_1);
                fileName[0] = fn.group(1);
            } else {
                p.put(name.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    private static Resp ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("result", result);
        return json(200, o);
    }

    private static Resp fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return json(200, o);
    }

    private static Resp status(int status, Resp r) {
        r.status = status;
        return r;
    }

    private static Resp error(int status, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return json(status, o);
    }

    private static Resp json(int status, JsonObject o) {
        return new Resp(status, "application/json; charset=utf-8", new Gson().toJson(o).getBytes(UTF_8));
    }
}
