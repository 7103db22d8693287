// Stand-in for the line's data server that AlimRER calls, which is unreachable: a small working
// replacement. It computes the trains, their stops and the tracks' travel times from
// data/timetable.json, the stops and tracks of src/main/db/rera_readonly.sql and the clock, and
// serves messages, information, closures, settings, weather and posts from the files in data/.
// Run from the repository root: java stubs/server/AlimServer.java [port] [path/to/rera_readonly.sql]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlimServer {

    static final String DATA = "stubs/server/data/";
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final Pattern TRACK = Pattern.compile("INSERT INTO Track VALUES\\s*\\((.*)\\);?", Pattern.CASE_INSENSITIVE);
    static final Pattern VALUE = Pattern.compile("'((?:[^']|'')*)'|([^,\\s]+)");
    /** Passages this close to the stop (ms) read "Train à l'approche"; departures are listed this far ahead. */
    static final long APPROACH = 60000, HORIZON = 90 * 60000;
    static final int MAX_PASSAGES = 8;

    /** Track id to {from stop, to stop, direction}, as in the app's database. */
    static final Map<String, String[]> TRACKS = new LinkedHashMap<>();
    /** Slow-down factor of the tracks at the stops of the perturbation messages. */
    static final Map<String, Double> SLOW = new HashMap<>();
    static final Set<String> LIMITED = new LinkedHashSet<>();
    static final List<Mission> MISSIONS = new ArrayList<>();
    static Map<?, ?> timetable;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        String sql = args.length > 1 ? args[1] : "src/main/db/rera_readonly.sql";
        for (String line : Files.readAllLines(Paths.get(sql))) {
            Matcher m = TRACK.matcher(line.trim());
            if (m.matches()) {
                List<String> v = new ArrayList<>();
                for (Matcher value = VALUE.matcher(m.group(1)); value.find(); ) {
                    v.add(value.group(1) != null ? value.group(1).replace("''", "'") : value.group(2));
                }
                TRACKS.put(v.get(0), new String[] {v.get(1), v.get(2), v.get(3)});
            }
        }
        for (Object o : (List<?>) read("messages.json")) {
            Map<?, ?> message = (Map<?, ?>) o;
            if ("information".equals(message.get("typeMessagerie"))) {
                continue;
            }
            Object factor = message.get("ralentissement");
            for (Object o2 : (List<?>) message.get("arretsSens")) {
                Map<?, ?> stopDir = (Map<?, ?>) o2;
                LIMITED.add((String) stopDir.get("id"));
                for (Map.Entry<String, String[]> t : TRACKS.entrySet()) {
                    String[] track = t.getValue();
                    if (factor != null && track[2].equals(stopDir.get("sens"))
                            && (track[0].equals(stopDir.get("id")) || track[1].equals(stopDir.get("id")))) {
                        SLOW.merge(t.getKey(), (Double) factor, Math::max);
                    }
                }
            }
        }
        timetable = (Map<?, ?>) read("timetable.json");
        for (Object o : (List<?>) timetable.get("missions")) {
            MISSIONS.add(new Mission((Map<?, ?>) o));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AlimServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("AlimServer: " + TRACKS.size() + " tracks, " + MISSIONS.size() + " missions, http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String[] p = path.split("/");
        Map<String, String> query = new HashMap<>();
        if (ex.getRequestURI().getQuery() != null) {
            for (String pair : ex.getRequestURI().getQuery().split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        long now = System.currentTimeMillis();
        Object body = null;
        try {
            if (path.equals("trains")) {
                body = trains(now, query.get("stop"), query.get("dir"));
            } else if (path.equals("trains/passages")) {
                List<Object> list = new ArrayList<>();
                for (String id : query.get("ids").split(",")) {
                    Run run = find(id, now);
                    if (run != null) {
                        list.add(map("id", id, "desserte", stopsOf(run)));
                    }
                }
                body = list;
            } else if (p.length == 3 && p[0].equals("trains") && p[2].equals("passages")) {
                Run run = find(p[1], now);
                body = run == null ? new ArrayList<>() : stopsOf(run);
            } else if (p.length == 4 && p[0].equals("stops") && p[3].equals("passages")) {
                body = map("courses", passages(now, p[1], p[2]));
            } else if (path.equals("perturbation")) {
                body = map("arretsId", new ArrayList<>(LIMITED));
            } else if (path.equals("rvb.json")) {
                body = closures();
            } else if (path.equals("posts")) {
                body = posts(now, ex.getRequestHeaders().getFirst("Host"));
            }
            Path file = Paths.get(DATA + path + (path.contains(".") ? "" : ".json"));
            if (body != null) {
                send(ex, 200, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("[\\w-]+(\\.\\w+)?") && Files.isRegularFile(file)) {
                send(ex, 200, file.toString().endsWith(".png") ? "image/png" : "application/json; charset=utf-8", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A mission: its trains leave its origin every headway from first to last and serve every stop of its route. */
    static class Mission {
        final String code;
        final List<String> stops = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        final int first, last, headway;
        /** Arrival and departure at each stop, in ms after the departure from the origin. */
        final long[] arr, dep;

        Mission(Map<?, ?> m) {
            code = (String) m.get("code");
            first = seconds((String) m.get("first"));
            int end = seconds((String) m.get("last"));
            last = end < first ? end + 86400 : end;
            headway = ((Double) m.get("headway")).intValue() * 60;
            route((String) m.get("from"), (String) m.get("to"));
            int n = stops.size();
            long dwell = ((Double) timetable.get("dwell")).longValue() * 1000;
            arr = new long[n];
            dep = new long[n];
            arr[0] = -dwell;
            for (int i = 0; i + 1 < n; i++) {
                arr[i + 1] = dep[i] + Math.round(estimated(tracks.get(i)) * 1000);
                dep[i + 1] = arr[i + 1] + dwell;
            }
            dep[n - 1] = arr[n - 1];
        }

        /** The shortest way along the tracks from the origin to the terminus. */
        void route(String from, String to) {
            Map<String, String> reachedBy = new HashMap<>();
            reachedBy.put(from, null);
            Deque<String> todo = new ArrayDeque<>(List.of(from));
            while (!todo.isEmpty()) {
                String stop = todo.poll();
                for (Map.Entry<String, String[]> t : TRACKS.entrySet()) {
                    if (t.getValue()[0].equals(stop) && !reachedBy.containsKey(t.getValue()[1])) {
                        reachedBy.put(t.getValue()[1], t.getKey());
                        todo.add(t.getValue()[1]);
                    }
                }
            }
            if (!reachedBy.containsKey(to)) {
                throw new IllegalArgumentException("mission " + code + ": no tracks from " + from + " to " + to);
            }
            for (String stop = to; stop != null; ) {
                stops.add(0, stop);
                String track = reachedBy.get(stop);
                if (track != null) {
                    tracks.add(0, track);
                }
                stop = track == null ? null : TRACKS.get(track)[0];
            }
        }

        String direction(int j) {
            return TRACKS.get(tracks.get(j < tracks.size() ? j : j - 1))[2];
        }

        String service(int j) {
            return j == 0 ? "arretDepart" : j == stops.size() - 1 ? "arretTerminus" : "arretDesservi";
        }

        String dock(int j) {
            return direction(j).equals("A") ? "1" : "2";
        }
    }

    /** One train of a mission, leaving its origin at start; its id (course) is the mission code and that time. */
    static class Run {
        final Mission m;
        final long start;

        Run(Mission m, long start) {
            this.m = m;
            this.start = start;
        }

        String id() {
            return m.code + format("HHmm", start);
        }

        long end() {
            return start + m.arr[m.stops.size() - 1];
        }
    }

    /** The trains of yesterday's, today's and tomorrow's service. */
    static List<Run> runs() {
        List<Run> runs = new ArrayList<>();
        for (int d = -1; d <= 1; d++) {
            long day = LocalDate.now(ZONE).plusDays(d).atStartOfDay(ZONE).toInstant().toEpochMilli();
            for (Mission m : MISSIONS) {
                for (int t = m.first; t <= m.last; t += m.headway) {
                    runs.add(new Run(m, day + t * 1000L));
                }
            }
        }
        return runs;
    }

    /** The train with this id that runs nearest to now, or null. */
    static Run find(String id, long now) {
        Run found = null;
        long best = Long.MAX_VALUE;
        for (Run run : runs()) {
            long distance = Math.max(0, Math.max(run.start - now, now - run.end()));
            if (run.id().equals(id) && distance < best) {
                found = run;
                best = distance;
            }
        }
        return found;
    }

    static double theoretical(String track) {
        Map<?, ?> times = (Map<?, ?>) timetable.get("runTimes");
        String[] t = TRACKS.get(track);
        Object time = times.containsKey(track) ? times.get(track) : times.get(t[1] + "_" + t[0]);
        return (Double) (time != null ? time : timetable.get("defaultRunTime"));
    }

    static double estimated(String track) {
        return theoretical(track) * SLOW.getOrDefault(track, 1.0);
    }

    static Map<String, Object> trains(long now, String stop, String dir) {
        List<Object> troncons = new ArrayList<>();
        for (Map.Entry<String, String[]> t : TRACKS.entrySet()) {
            troncons.add(map("arretIdDepart", t.getValue()[0], "arretIdArrivee", t.getValue()[1],
                    "tempsTheorique", Math.round(theoretical(t.getKey())), "tempsEstime", Math.round(estimated(t.getKey()))));
        }
        List<Object> vehicules = new ArrayList<>();
        for (Run run : runs()) {
            Mission m = run.m;
            if (now < run.start + m.arr[0] || now >= run.end()) {
                continue;
            }
            int i = 0;
            while (now >= run.start + m.arr[i + 1]) {
                i++;
            }
            Map<String, Object> v = map("mission", m.code, "course", run.id(), "destinationId", m.stops.get(m.stops.size() - 1),
                    "quaiPassage", m.dock(i), "positionIdDepart", m.stops.get(i));
            if (now < run.start + m.dep[i]) {
                v.put("desserte", m.service(i));
                v.put("remarque", "Train à quai");
            } else {
                long left = run.start + m.arr[i + 1] - now;
                v.put("positionIdArrivee", m.stops.get(i + 1));
                v.put("avancement", Math.round(1000 - 1000.0 * left / (m.arr[i + 1] - m.dep[i])) / 1000.0);
                v.put("desserte", m.service(i + 1));
                v.put("remarque", left <= APPROACH ? "Train à l'approche" : "");
            }
            vehicules.add(v);
        }
        Map<String, Object> result = map("troncons", troncons, "vehicules", vehicules);
        if (stop != null) {
            result.put("arret", map("courses", passages(now, stop, dir)));
        }
        return result;
    }

    /** The next departures at a stop in a direction, soonest first. */
    static List<Object> passages(long now, String stop, String dir) {
        List<Object[]> found = new ArrayList<>();
        for (Run run : runs()) {
            Mission m = run.m;
            int j = m.stops.indexOf(stop);
            if (j < 0 || !m.direction(j).equals(dir)) {
                continue;
            }
            long at = run.start + m.dep[j];
            if (at < now || at > now + HORIZON) {
                continue;
            }
            long arrival = run.start + m.arr[j];
            String remark = now >= arrival ? "Train à quai"
                    : j > 0 && arrival - now <= APPROACH ? "Train à l'approche" : format("HH:mm", at);
            found.add(new Object[] {at, map("course", run.id(), "destinationId", m.stops.get(m.stops.size() - 1),
                    "mission", m.code, "desserte", m.service(j), "remarque", remark)});
        }
        found.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        List<Object> courses = new ArrayList<>();
        for (int i = 0; i < found.size() && i < MAX_PASSAGES; i++) {
            courses.add(found.get(i)[1]);
        }
        return courses;
    }

    /** A train's stops in running order, with the time it leaves each (reaches, at its terminus). */
    static List<Object> stopsOf(Run run) {
        List<Object> list = new ArrayList<>();
        for (int j = 0; j < run.m.stops.size(); j++) {
            list.add(map("arretId", run.m.stops.get(j), "desserte", run.m.service(j), "quaiPassage", run.m.dock(j),
                    "heure", format("HH:mm:ss.SSS", run.start + run.m.dep[j])));
        }
        return list;
    }

    /** data/closures.json with its days counted from today turned into epoch ms. */
    static List<Object> closures() {
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) read("closures.json")) {
            Map<?, ?> c = (Map<?, ?>) o;
            list.add(map("station_id", c.get("station_id"), "start_date", day((Double) c.get("fromDay")),
                    "end_date", day((Double) c.get("toDay")), "rvb_route_msg", c.get("rvb_route_msg"),
                    "rvb_station_selected_msg", c.get("rvb_station_selected_msg")));
        }
        return list;
    }

    /** data/posts.json as posts dated minutesAgo before now, newest first as in the file. */
    static List<Object> posts(long now, String host) {
        DateTimeFormatter date = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZONE);
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) read("posts.json")) {
            Map<?, ?> post = (Map<?, ?>) o;
            long time = now - ((Double) post.get("minutesAgo")).longValue() * 60000;
            list.add(map("created_at", date.format(Instant.ofEpochMilli(time)), "text", post.get("text"),
                    "user", map("screen_name", post.get("screen_name"), "profile_image_url", "http://" + host + "/avatar.png"),
                    "entities", map("urls", post.get("urls"))));
        }
        return list;
    }

    static long day(double fromToday) {
        return LocalDate.now(ZONE).plusDays((long) fromToday).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    static int seconds(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 3600 + Integer.parseInt(hhmm.substring(3, 5)) * 60;
    }

    static String format(String pattern, long time) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZONE).format(Instant.ofEpochMilli(time));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Object read(String name) {
        try {
            return new Json(Files.readString(Paths.get(DATA + name))).value();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                j.add(json(e.getKey()) + ":" + json(e.getValue()));
            }
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : (List<?>) o) {
                j.add(json(e));
            }
            return j.toString();
        }
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    /** Reads the data files: objects, arrays, strings, numbers (as Double), true, false and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i++);
        }

        boolean close(char end) {
            if (next() == end) {
                return true;
            }
            i--;
            return false;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                while (!close('}')) {
                    String key = (String) value();
                    next();
                    map.put(key, value());
                    close(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                while (!close(']')) {
                    list.add(value());
                    close(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d; (d = s.charAt(i++)) != '"'; ) {
                    if (d == '\\') {
                        d = s.charAt(i++);
                        if (d == 'n') {
                            d = '\n';
                        } else if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        }
                    }
                    b.append(d);
                }
                return b.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i - 1)) {
                    i += word.length() - 1;
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i - 1;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }
    }
}
