// Stand-in for the tracking server the app talks to, which can't be had here. It keeps a small
// fleet in memory and computes each answer from that state and the request: the main API on port
// 80, the image server on 8000 and the Jimi video API on 7000, all on loopback.
// Start it with: java stubs/server/trackserver/TrackingServer.java
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TrackingServer {
    public static final int MAIN_PORT = 80, IMAGE_PORT = 8000, JIMI_PORT = 7000;
    static final int MINIMUM_SPEED = 3;
    static final List<String> SUPPORT_LIVE = Arrays.asList("JC400", "TC400", "TC500", "JC500", "TG500", "SD04");

    static class User {
        int id;
        String userId, password, fullName, phone, mail, company, address;
        Date beginDate;
    }

    static class Vehicle {
        String uin, name, model, icon = "vehicle", owner, driverName, driverLicense, driverPhone, address;
        int channels;
        boolean activated = true, moving, temperatureSensor;
        Date endDate;
        /** Minutes since the last fix; -1: never reported. */
        int fixAgeMinutes;
        double lat, lng;
    }

    static class Place {
        final String name;
        final double lat, lng;

        Place(String name, double lat, double lng) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    /**
     * Tokens are only ever added here and never expire or get removed, even though the token
     * answer states a lifetime of 86399 seconds.
     */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final List<Vehicle> fleet = new ArrayList<>();
    public final List<Map<String, Object>> extendRequests = new ArrayList<>(), downloadTasks = new ArrayList<>();
    final List<Place> places = Arrays.asList(
            new Place("Hồ Hoàn Kiếm, Hoàn Kiếm, Hà Nội", 21.0287, 105.8524),
            new Place("Lăng Chủ tịch Hồ Chí Minh, Ba Đình, Hà Nội", 21.0368, 105.8346),
            new Place("Hồ Tây, Tây Hồ, Hà Nội", 21.0580, 105.8190),
            new Place("Chợ Bến Thành, Quận 1, TP. Hồ Chí Minh", 10.7725, 106.6980));
    final long startedAt = System.currentTimeMillis();
    private final List<HttpServer> servers = new ArrayList<>();

    TrackingServer() {
        User demo = new User();
        demo.id = 7;
        demo.userId = "demo";
        demo.password = "123456";
        demo.fullName = "Nguyễn Văn An";
        demo.phone = "0912345678";
        demo.mail = "an.nguyen@example.com";
        demo.company = "Công ty Vận tải An Phát";
        demo.address = "12 Tràng Tiền, Hoàn Kiếm, Hà Nội";
        demo.beginDate = daysFromNow(-400);
        users.put(demo.userId, demo);

        vehicle("860000000000001", "29A-123.45", "TG102", 0, 365, 0, 21.0287, 105.8524, true).driverPhone = "0901234567";
        vehicle("860000000000002", "30B-678.90", "VT-JC400", 2, 10, 5, 21.0368, 105.8346, false).address = "Lăng Chủ tịch Hồ Chí Minh, Ba Đình, Hà Nội";
        vehicle("860000000000003", "51C-111.22", "VT-TC500", 2, 200, 90, 10.7725, 106.6980, false).address = "Chợ Bến Thành, Quận 1, TP. Hồ Chí Minh";
        vehicle("860000000000004", "43D-333.44", "TG102N", 0, -3, 60 * 24 * 5, 21.0580, 105.8190, false);
        vehicle("860000000000005", "75E-555.66", "TG007", 0, 365, -1, 0, 0, false).activated = false;
        vehicle("860000000000006", "88F-777.88", "TG302", 0, 365, -1, 0, 0, false);
        fleet.get(0).driverName = "Trần Văn Bình";
        fleet.get(0).driverLicense = "B2-0123456";
        fleet.get(1).driverName = "Lê Văn Cường";
        fleet.get(0).temperatureSensor = true;
    }

    private Vehicle vehicle(String uin, String name, String model, int channels, int endInDays, int fixAgeMinutes, double lat, double lng, boolean moving) {
        Vehicle v = new Vehicle();
        v.uin = uin;
        v.name = name;
        v.model = model;
        v.channels = channels;
        v.endDate = daysFromNow(endInDays);
        v.fixAgeMinutes = fixAgeMinutes;
        v.lat = lat;
        v.lng = lng;
        v.moving = moving;
        v.owner = "demo";
        fleet.add(v);
        return v;
    }

    static Date daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    // ---- starting

    private static TrackingServer running;

    /**
     * Starts the server once per class loader. When the ports are taken (a server already runs
     * on this machine) that one serves, and this returns null.
     */
    public static synchronized TrackingServer startIfFree() throws IOException {
        if (running != null) return running;
        TrackingServer server = new TrackingServer();
        try {
            server.listen(MAIN_PORT, server::main);
            server.listen(IMAGE_PORT, server::images);
            server.listen(JIMI_PORT, server::jimi);
        } catch (BindException e) {
            server.stop();
            return null;
        }
        running = server;
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (startIfFree() == null) throw new BindException("ports 80, 8000 or 7000 are taken");
        System.out.println("Tracking stand-in server on localhost:80 (API), :8000 (images), :7000 (Jimi); user demo / 123456");
    }

    interface Handler {
        Object handle(Request request) throws Exception;
    }

    private void listen(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, handler));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tracking-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    // ---- requests

    static class Request {
        String method, path, user;
        final Map<String, String> params = new LinkedHashMap<>();
        int status = 200;

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    static class Png {
        final byte[] bytes;

        Png(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().toLowerCase();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        if ("POST".equals(request.method)) parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), request.params);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) request.user = tokens.get(auth.substring(7));

        Object answer;
        try {
            answer = handler.handle(request);
        } catch (Exception e) {
            request.status = 500;
            answer = map("message", String.valueOf(e));
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (answer instanceof Png) {
            body = ((Png) answer).bytes;
            type = "image/png";
        } else {
            body = toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(request.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private Object unauthorized(Request request) {
        request.status = 401;
        return map("message", "Authorization has been denied for this request.");
    }

    // ---- port 80

    Object main(Request r) throws Exception {
        if (r.path.equals("/token")) return token(r);
        if (r.user == null) return unauthorized(r);
        User user = users.get(r.user);
        String p = r.path.startsWith("/apiv1/home/") ? r.path.substring("/apiv1/home/".length()) : r.path;
        switch (p) {
            case "getuserinfo":
                return map("gu_id", user.id, "gu_userid", user.userId, "gu_admin", 1, "gu_begin_date", user.beginDate,
                        "gu_address", user.address, "gu_mail_host", user.mail, "gu_company", user.company,
                        "gu_fullname", user.fullName, "gu_phone", user.phone);
            case "getproducts": {
                List<Object> products = new ArrayList<>();
                for (Vehicle v : fleetOf(r.user)) products.add(product(v));
                return products;
            }
            case "getdataitems": {
                List<Object> items = new ArrayList<>();
                for (Vehicle v : fleetOf(r.user)) if (v.fixAgeMinutes >= 0) items.add(dataItem(v));
                return items;
            }
            case "getvehiclestate":
                return vehicleStates(r);
            case "getdeviceaddresses": {
                Map<String, Object> addresses = new LinkedHashMap<>();
                if (r.param("username").equals(r.user))
                    for (Vehicle v : fleetOf(r.user)) if (v.fixAgeMinutes >= 0) addresses.put(v.uin, nearest(position(v)[0], position(v)[1]).name);
                return addresses;
            }
            case "getaddressprovidebygoogle":
                return nearest(Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lng"))).name;
            case "getalarms":
                return alarms(r.user, r.params.get("uin"));
            case "changepassword":
                return changePassword(user, r);
            case "sendcommand": {
                Vehicle v = find(r.user, r.param("uin"));
                // No command reaches any device. The answer depends only on the vehicle being
                // owned, having a fix under 30 minutes old and an unexpired service.
                if (v == null || v.fixAgeMinutes < 0 || v.fixAgeMinutes >= 30 || expired(v))
                    return result(false, "Thiết bị không phản hồi, lệnh " + r.param("command") + " chưa được gửi.");
                return result(true, "Đã gửi lệnh " + r.param("command"));
            }
            case "getlivestreamurl":
                return liveStreams(r);
            case "createextendrequest":
                return createExtendRequest(r);
            case "createdownloadtask":
                return createDownloadTask(r);
            default:
                r.status = 404;
                return map("message", "No resource " + r.path);
        }
    }

    private Object token(Request r) {
        User user = users.get(r.param("username"));
        if (!"password".equals(r.param("grant_type")) || user == null || !user.password.equals(r.param("password"))) {
            r.status = 400;
            return map("error", "invalid_grant", "error_description", "The user name or password is incorrect.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.userId);
        return map("access_token", token, "token_type", "bearer", "expires_in", 86399);
    }

    List<Vehicle> fleetOf(String user) {
        List<Vehicle> mine = new ArrayList<>();
        for (Vehicle v : fleet) if (v.owner.equals(user)) mine.add(v);
        return mine;
    }

    Vehicle find(String user, String uin) {
        for (Vehicle v : fleetOf(user)) if (v.uin.equals(uin)) return v;
        return null;
    }

    static boolean expired(Vehicle v) {
        return v.endDate.before(new Date());
    }

    Map<String, Object> product(Vehicle v) {
        return map("gp_uin", v.uin, "gp_name", v.name, "gp_model", v.model, "gp_icon", v.icon,
                "gp_enddate", v.endDate, "gp_channels", v.channels, "isExpire", expired(v));
    }

    /** Where the vehicle is now: a moving one goes to and fro along a street, a step a second. */
    double[] position(Vehicle v) {
        if (!v.moving) return new double[]{v.lat, v.lng, 0};
        // A moving vehicle's position comes from the clock, not from a device: 250 s after start,
        // step 250 gives along 150, so lat +0.0075, lng +0.0045 and heading 211 on the way back.
        long step = (System.currentTimeMillis() - startedAt) / 1000 % 400;
        long along = step < 200 ? step : 400 - step;
        return new double[]{v.lat + along * 0.00005, v.lng + along * 0.00003, step < 200 ? 31 : 211};
    }

    Date fixTime(Vehicle v) {
        return v.moving ? new Date(System.currentTimeMillis() / 1000 * 1000) : new Date(startedAt / 1000 * 1000 - v.fixAgeMinutes * 60000L);
    }

    Map<String, Object> dataItem(Vehicle v) {
        double[] at = position(v);
        Date fix = fixTime(v);
        Map<String, Object> report = map("uin", v.uin, "lat", at[0], "lng", at[1], "speed", v.moving ? 42.5 : 0,
                "direction", at[2], "gpsTime", fix, "handleTime", new Date(fix.getTime() + 2000),
                "address", v.address, "ignition", v.moving ? 1 : 0, "door", 0, "airCondition", v.moving ? 1 : 0,
                "fuelLevel", v.temperatureSensor ? 4.256 : 0);
        Map<String, Object> driver = v.driverName == null ? null : map("fullName", v.driverName, "licenseNumber", v.driverLicense, "phone", v.driverPhone);
        return map("product", product(v), "gpsReport", report,
                "tracker", map("name", v.name, "model", v.model, "expired", expired(v), "hasTemperatureSensor", v.temperatureSensor),
                "driver", driver, "state", v.moving ? 3 : v.fixAgeMinutes < 30 ? 4 : 5);
    }

    Object vehicleStates(Request r) {
        List<Object> moving = new ArrayList<>(), staying = new ArrayList<>(), noSignal = new ArrayList<>(),
                noGps = new ArrayList<>(), notActivated = new ArrayList<>(), expired = new ArrayList<>();
        if (r.param("username").equals(r.user)) {
            // Speed is fixed at 42.5 km/h, so an active, unexpired moving vehicle, whose fix is
            // always fresh, always counts as moving and never as staying.
            for (Vehicle v : fleetOf(r.user)) {
                long age = (System.currentTimeMillis() - fixTime(v).getTime()) / 60000;
                if (!v.activated) notActivated.add(map("uin", v.uin, "state", 5, "extraStateInfo", null));
                else if (expired(v)) expired.add(map("uin", v.uin, "state", 6, "extraStateInfo", null));
                else if (v.fixAgeMinutes < 0) noGps.add(map("uin", v.uin, "state", 4, "extraStateInfo", null));
                else if (age >= 30) noSignal.add(map("uin", v.uin, "state", 3, "extraStateInfo", (age / 60) + " giờ " + (age % 60) + " phút"));
                else if (v.moving && 42.5 > MINIMUM_SPEED) moving.add(map("uin", v.uin, "state", 1, "extraStateInfo", "42.5 km/h"));
                else staying.add(map("uin", v.uin, "state", 2, "extraStateInfo", null));
            }
        }
        return map("moving", moving, "staying", staying, "noSignal", noSignal, "noGps", noGps, "notActivated", notActivated, "expired", expired);
    }

    /**
     * Addresses are not geocoded. This names whichever of the four fixed places lies nearest by
     * straight distance in degrees.
     */
    Place nearest(double lat, double lng) {
        Place best = places.get(0);
        for (Place p : places)
            if (Math.hypot(p.lat - lat, p.lng - lng) < Math.hypot(best.lat - lat, best.lng - lng)) best = p;
        return best;
    }

    static final String[][] ALARM_TYPES = {{"Mất nguồn", "3"}, {"Quá tốc độ", "3"}, {"Rung động", "2"}, {"Mở cửa", "2"}, {"Sắp hết hạn dịch vụ", "1"}};

    /** Each reporting vehicle has alarms on the last three days, newest first. */
    List<Object> alarms(String user, String uin) {
        List<Object> alarms = new ArrayList<>();
        for (int day = 0; day < 3; day++) {
            List<Vehicle> vehicles = fleetOf(user);
            for (int i = 0; i < vehicles.size(); i++) {
                Vehicle v = vehicles.get(i);
                if (v.fixAgeMinutes < 0 || (uin != null && !uin.equals(v.uin))) continue;
                for (int k = 0; k < 2; k++) {
                    String[] type = ALARM_TYPES[(i + day + k) % ALARM_TYPES.length];
                    Calendar c = Calendar.getInstance();
                    c.setTime(daysFromNow(-day));
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    // Alarm times are made up, not recorded: minutes past midnight are 60 + 200i +
                    // 90k, so the second alarm of the vehicle at index 1 falls at 05:50, and a
                    // time still ahead moves back three days.
                    c.add(Calendar.MINUTE, 60 + 200 * i + 90 * k);
                    if (c.getTime().after(new Date())) c.add(Calendar.DAY_OF_MONTH, -3);
                    alarms.add(map("uin", v.uin, "time", c.getTime(), "type", type[0], "category", Integer.parseInt(type[1])));
                }
            }
        }
        alarms.sort((a, b) -> ((Date) ((Map<?, ?>) b).get("time")).compareTo((Date) ((Map<?, ?>) a).get("time")));
        return alarms;
    }

    Object changePassword(User user, Request r) {
        if (!String.valueOf(user.id).equals(r.param("userId")) || r.param("newPassword").isEmpty())
            return result(false, "Không thể đổi mật khẩu cho tài khoản này.");
        // The new password lives only in memory and is lost when the process ends.
        user.password = r.param("newPassword");
        return result(true, "Đổi mật khẩu thành công.");
    }

    Object liveStreams(Request r) {
        List<Object> streams = new ArrayList<>();
        Vehicle v = find(r.user, r.param("uin"));
        if (v == null || !SUPPORT_LIVE.contains(v.model.contains("-") ? v.model.split("-")[1] : v.model)) return streams;
        for (String channel : r.param("channels").split(",")) {
            int ch = Integer.parseInt(channel.trim());
            if (ch < 1 || ch > v.channels) continue;
            // This class starts no RTMP listener, so it does not serve these URLs.
            String base = "rtmp://localhost/live/" + v.uin + "/" + (ch - 1) + "/";
            streams.add(map("mainStreamUrl", base + "main", "subStreamUrl", base + "sub"));
        }
        return streams;
    }

    Object createExtendRequest(Request r) {
        String[] uins = r.param("uins").split(",");
        for (String uin : uins)
            if (find(r.user, uin) == null) return result(false, "Xe " + uin + " không thuộc tài khoản của bạn.");
        synchronized (extendRequests) {
            // Extend and download requests are only stored in these lists; nothing here acts on
            // them.
            extendRequests.add(new LinkedHashMap<>(r.params));
        }
        return result(true, "Đã gửi yêu cầu gia hạn cho " + uins.length + " xe.");
    }

    Object createDownloadTask(Request r) throws Exception {
        if (find(r.user, r.param("uin")) == null) return result(false, "Thiết bị không thuộc tài khoản của bạn.");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!format.parse(r.param("to")).after(format.parse(r.param("from"))))
            return result(false, "Thời gian kết thúc phải sau thời gian bắt đầu.");
        synchronized (downloadTasks) {
            downloadTasks.add(new LinkedHashMap<>(r.params));
        }
        return result(true, "Đã tạo yêu cầu tải video " + r.param("name") + ".");
    }

    static Map<String, Object> result(boolean success, String message) {
        return map("isSuccess", success, "message", message);
    }

    // ---- port 8000: images every three hours of the last three days, for camera vehicles

    List<Date> imageTimes(Vehicle v) {
        List<Date> times = new ArrayList<>();
        if (v.channels == 0) return times;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startedAt);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) / 3 * 3);
        for (int i = 0; i < 24; i++, c.add(Calendar.HOUR_OF_DAY, -3)) times.add(c.getTime());
        return times;
    }

    Object images(Request r) throws Exception {
        String[] parts = r.path.substring(1).split("/");
        // Any image or thumbnail path gets the same one-colour PNG, 64 or 16 pixels square,
        // whatever file it names, even the .jpg names listed below.
        if (parts[0].equals("images") || parts[0].equals("imagethumbnails")) {
            // loaded by the image views, which send no token
            return new Png(png(parts[0].equals("images") ? 64 : 16, 0x1565C0));
        }
        if (r.user == null) return unauthorized(r);
        Vehicle v = parts.length > 1 ? find(r.user, parts[1]) : null;
        List<Object> infos = new ArrayList<>();
        if (v == null) return infos;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        Date from = r.params.containsKey("fromTime") ? stamp.parse(r.param("fromTime")) : new Date(0);
        Date to = r.params.containsKey("toTime") ? stamp.parse(r.param("toTime")) : new Date(Long.MAX_VALUE);
        int max = r.params.containsKey("pageSize") ? Integer.parseInt(r.param("pageSize")) : Integer.MAX_VALUE;
        for (Date time : imageTimes(v)) {
            if (time.before(from) || time.after(to) || infos.size() >= max) continue;
            infos.add(map("fileName", "/data/images/" + v.uin + "/" + stamp.format(time) + ".jpg", "time", time));
        }
        return infos;
    }

    // ---- port 7000: recorded video segments of Jimi cameras, ten minutes each

    Object jimi(Request r) throws Exception {
        if (r.user == null) return unauthorized(r);
        Vehicle v = find(r.user, r.param("uin"));
        if (r.path.endsWith("/playbackv3")) {
            if (v == null) return map("mainStreamUrl", null, "subStreamUrl", null);
            String url = "rtmp://localhost/playback/" + v.uin + "/" + r.param("channel") + "/" + r.param("filename");
            return map("mainStreamUrl", url, "subStreamUrl", url);
        }
        List<Object> segments = new ArrayList<>();
        // Segments exist only as names. For a model ending in JC400 there is one per channel every
        // ten minutes of the asked hour, up to now, so hour 14 with 2 channels gives at most 12
        // entries.
        if (v != null && v.model.endsWith("JC400")) {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyyMMdd").parse(r.param("date")));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(r.param("hour")));
            for (int m = 0; m < 60; m += 10, c.add(Calendar.MINUTE, 10)) {
                if (c.getTimeInMillis() > System.currentTimeMillis()) break;
                for (int ch = 1; ch <= v.channels; ch++)
                    segments.add(map("deviceID", v.uin, "path", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(c.getTime()) + "_" + ch + ".mp4",
                            "channel", ch, "start", c.getTime()));
            }
        }
        return map("videoSegments", segments);
    }

    // ---- JSON and PNG

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            return sb.append('"').toString();
        }
        if (value instanceof Date) return toJson(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) value));
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sb.append(sb.length() == 0 ? "" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            return "{" + sb + "}";
        }
        for (Object item : (Collection<?>) value) sb.append(sb.length() == 0 ? "" : ",").append(toJson(item));
        return "[" + sb + "]";
    }

    /** A square image of one colour. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[raw.size() + 64];
        byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
