// Stand-in for the app's server, written for this project (not the real server's code).
// StubServer: a small HTTP server (JDK HttpServer only) that answers what the app asks its server:
//   POST /intfAiV3/index?token=..  and  POST /intfAiV2/index?token=..   JSON API calls
//        (uploadScores, getRankList, getModelScore, getResource, getUpdateConfig);
//   GET  /resource/<name>.zip   a generated resource zip (ResourceZips by default; Range "bytes=N-"
//        resumes with 206);
//   GET  /apk/dorvizo-<code>.apk   generated update "APK" bytes for that version code;
//   GET  /murl2?..  and  GET /murlguoji?..   statistics pings, recorded and answered "ok".
// Everything else is 404. Answers are computed from what was sent before, nothing is canned.
// Run: java -cp <classes> stubserver.StubServer [port] [--app-version N]
// (in the project folder: the resource zips follow src/main/assets, or -Ddorvizo.assets=<folder>)
// The app is pointed at it by the JVM system property dorvizo.server=<baseUrl> (read by
// analytics.UrlConfig), which replaces the scheme and host of the app's server URLs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    /** Builds the zip served for a resource name; returning null makes that name unknown (404). */
    public interface ResourceMaker {
        byte[] make(String resourceName);
    }

    private static final Pattern RESOURCE_NAME = Pattern.compile("[a-z0-9_]+");
    private static final Pattern RESOURCE_PATH = Pattern.compile("/resource/([a-z0-9_]+)\\.zip");
    private static final Pattern APK_PATH = Pattern.compile("/apk/dorvizo-(\\d{1,9})\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.\\-\\[\\]:]+");

    private final HttpServer http;
    private final ExecutorService pool;
    private final ScoreBoard scores = new ScoreBoard();
    private final List<Map<String, String>> statistics = new ArrayList<>(); // guarded by itself
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private volatile ResourceMaker resourceMaker = new ResourceZips();
    private int appVersionCode = 43; // guarded by this
    private String appVersionName = versionName(43); // guarded by this
    private volatile boolean log;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The decoded query parameters of every statistics GET so far, in arrival order. */
    public List<Map<String, String>> statisticsEvents() {
        synchronized (statistics) {
            return new ArrayList<>(statistics);
        }
    }

    /** The newest app version getUpdateConfig offers (and /apk serves). */
    public synchronized void setAppVersion(int code, String name) {
        appVersionCode = code;
        appVersionName = name;
    }

    /** Replaces the resource zip builder and forgets the zips built so far. */
    public void setResourceMaker(ResourceMaker maker) {
        resourceMaker = maker;
        zips.clear();
    }

    public static void main(String[] args) {
        int port = 8077;
        Integer appVersion = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--app-version") && i + 1 < args.length) appVersion = Integer.parseInt(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        StubServer server = start(port);
        server.log = true;
        if (appVersion != null) server.setAppVersion(appVersion, versionName(appVersion));
        System.out.println(server.baseUrl());
        // The HttpServer threads keep the JVM running until it is killed.
    }

    // ---- dispatch -----------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            boolean get = method.equals("GET") || method.equals("HEAD");
            if (log) System.err.println(method + " " + ex.getRequestURI());
            Matcher m;
            if (method.equals("POST") && (path.equals("/intfAiV3/index") || path.equals("/intfAiV2/index"))) {
                aiCall(ex);
            } else if (get && (m = RESOURCE_PATH.matcher(path)).matches()) {
                byte[] zip = resourceZip(m.group(1));
                if (zip == null) sendText(ex, 404, "no such resource");
                else sendBytes(ex, zip, "application/zip");
            } else if (get && (m = APK_PATH.matcher(path)).matches()) {
                sendBytes(ex, apkBytes(Integer.parseInt(m.group(1))), "application/vnd.android.package-archive");
            } else if (method.equals("GET") && (path.equals("/murl2") || path.equals("/murlguoji"))) {
                Map<String, String> params = query(ex.getRequestURI().getRawQuery());
                synchronized (statistics) {
                    statistics.add(Collections.unmodifiableMap(params));
                }
                sendText(ex, 200, "ok");
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (IllegalArgumentException e) { // a query that does not URL-decode
            sendText(ex, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendText(ex, 500, "stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void aiCall(HttpExchange ex) throws IOException {
        String token = query(ex.getRequestURI().getRawQuery()).get("token");
        if (token == null || token.isEmpty()) {
            sendText(ex, 403, "missing token");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Object parsed;
            try {
                parsed = Json.parse(body);
            } catch (IllegalArgumentException e) {
                throw new ScoreBoard.ApiError(ScoreBoard.ERR_BAD_BODY, e.getMessage());
            }
            if (!(parsed instanceof Map)) throw new ScoreBoard.ApiError(ScoreBoard.ERR_BAD_BODY, "body is not an object");
            Map<String, Object> request = ScoreBoard.asMap(parsed);
            Object p = request.get("params");
            Map<String, Object> params = p instanceof Map ? ScoreBoard.asMap(p) : Map.of();
            answer.put("errno", 0);
            answer.put("data", api(ex, String.valueOf(request.get("api")), params, request));
        } catch (ScoreBoard.ApiError e) {
            answer.clear();
            answer.put("errno", e.errno);
            answer.put("errmsg", e.getMessage());
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Runs one API; "common" is the whole request body (model, brand, mid, chip, channel). */
    private Map<String, Object> api(HttpExchange ex, String api, Map<String, Object> params,
                                    Map<String, Object> common) {
        switch (api) {
            case "uploadScores":
                return scores.uploadScores(params, common);
            case "getRankList":
                return scores.getRankList(params, common);
            case "getModelScore":
                return scores.getModelScore(params);
            case "getResource": {
                String name = ScoreBoard.string(params, "resource_name");
                if (!RESOURCE_NAME.matcher(name).matches()) {
                    throw new ScoreBoard.ApiError(ScoreBoard.ERR_BAD_PARAM, "bad resource_name " + name);
                }
                return new LinkedHashMap<>(Map.of("resUrl", requestBase(ex) + "/resource/" + name + ".zip"));
            }
            case "getUpdateConfig":
                return updateConfig(ex, params);
            default:
                throw new ScoreBoard.ApiError(ScoreBoard.ERR_UNKNOWN_API, "unknown api " + api);
        }
    }

    private Map<String, Object> updateConfig(HttpExchange ex, Map<String, Object> params) {
        int asked = ScoreBoard.integer(params, "appver");
        ScoreBoard.string(params, "channel");
        ScoreBoard.integer(params, "sysver");
        ScoreBoard.string(params, "rom");
        int code;
        String name;
        synchronized (this) {
            code = appVersionCode;
            name = appVersionName;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("new_appver", code);
        data.put("new_appver_str", name);
        data.put("url", requestBase(ex) + "/apk/dorvizo-" + code + ".apk");
        data.put("update_info", List.of("新版本 " + name + "（" + code + "）", "当前版本 " + asked));
        data.put("update_info_en", List.of("Version " + name + " (" + code + ")", "Installed version " + asked));
        return data;
    }

    /** The base URL the request came in on, from its Host header. */
    private String requestBase(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && HOST.matcher(host).matches() ? "http://" + host : baseUrl();
    }

    // ---- responses ----------------------------------------------------------------------

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Sends bytes whole (200) or from a "Range: bytes=N-" / "bytes=N-M" offset (206). */
    private static void sendBytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
        int start = 0, end = bytes.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) { // other Range forms are ignored, as HTTP allows
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? end : Math.min(Long.parseLong(m.group(2)), end);
            if (first >= bytes.length || last < first) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            start = (int) first;
            end = (int) last;
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        int length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, start, length);
        }
    }

    /** Decodes a raw query string into its parameters, keeping their order. */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---- generated downloads ------------------------------------------------------------

    private byte[] resourceZip(String name) {
        ResourceMaker maker = resourceMaker;
        return zips.computeIfAbsent(name, maker::make); // made once per name; null is not cached
    }

    /** The update "APK" for a version code: a zip whose content follows from the code. */
    static byte[] apkBytes(int code) {
        String text = "dorvizo stand-in apk\nversionCode=" + code + "\n" + filler("apk:" + code, 512);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("version.txt", text.getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    /** Lines of hex from an MD5 chain started at the seed: deterministic, barely compressible. */
    static String filler(String seed, int lines) {
        StringBuilder sb = new StringBuilder();
        byte[] state = ScoreBoard.md5(seed.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < lines; i++) {
            sb.append(ScoreBoard.hex(state)).append('\n');
            state = ScoreBoard.md5(state);
        }
        return sb.toString();
    }

    /** Zips the files with a fixed timestamp, so the same files always give the same bytes. */
    public static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Version name derived from a code: 43 -> "4.3", 105 -> "10.5". */
    static String versionName(int code) {
        return (code / 10) + "." + (code % 10);
    }
}
