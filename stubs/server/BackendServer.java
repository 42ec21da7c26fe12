/*
 * Stand-in for the app's back-end (the real server can't be had here): a small HTTP server on the
 * loopback address, using only the JDK, that does the work from its data folder.
 *
 *   POST /api/login          {username, password}  password as TextUtils.encodePassword sends it
 *                            (SHA-1, Base64 without '='), checked against users.json; opens a
 *                            session -> {status:200, msg, data:{sessionId}}; wrong user/password
 *                            -> {status:400, msg}
 *   GET  /api/project/list   header "token" = sessionId -> {status:200, msg, data:{taskList:[{activeFlag,
 *                            flyTaskId, flyTaskName, projectId, projectName}]}} for the user's projects
 *                            in projects.json; HTTP 401 {status:401, msg} without a valid session
 *   POST /api/label/upload   header "token"; body [UploadRequest]; each image (Base64 poppyFile) is
 *                            stored as uploads/p<projectId>/t<taskId>/<fileName> with <fileName>.json
 *                            (rects and photo attributes); answers [{msg, sendFlag, trueName}] per item
 *   GET  /ota/<file>         files from ota/; for manifest.json each channel's sizeBytes and sha256
 *                            are computed from the APK its apkUrl names in that folder
 *
 * Sessions live in memory, so restarting the server ends them. Data in stubs/server/data: user
 * "pilot", password "pilot123". Run alone: java stubs/server/BackendServer.java [port] [dataDir]
 * (port 0 = any free port; the URL is printed). Tests start it in-process with start(port, dir).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every context registered in the constructor runs through handle, which turns any exception from
 * a route into a JSON 500 reply, prints method, URI and response code, and always closes the
 * exchange. Routes reread users.json and projects.json from dataDir on each request through
 * readData, so edits to those files apply without a restart, and they parse and write JSON with
 * the nested Json class. Most replies go through wrap and sendJson, giving the status, msg and
 * data envelope; the OTA manifest and raw OTA files are sent without it. The sessions map is the
 * only state shared between requests: login writes it and sessionUser reads it from the pool's
 * four threads.
 */
public class BackendServer {

    /**
     * Header that carries the session id handed out by login; sessionUser reads only its first
     * value.
     */
    public static final String HEADER_TOKEN = "token";

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService pool;
    /** session token -> user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        // Port 0 lets the system pick a free port; a non-numeric first argument throws
        // NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        // The default data folder is a relative path, so it resolves against the working directory
        // the JVM was started in.
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BackendServer s = start(port, dir);
        System.out.println("BackendServer listening on " + s.baseUrl() + " (data " + dir.getAbsolutePath() + ")");
    }

    public static BackendServer start(int port, File dataDir) throws IOException {
        return new BackendServer(port, dataDir);
    }

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        // Binding to the loopback address keeps the server unreachable from other machines; a
        // backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/login", ex -> handle(ex, this::login));
        http.createContext("/api/project/list", ex -> handle(ex, this::projectList));
        http.createContext("/api/label/upload", ex -> handle(ex, this::upload));
        // HttpServer matches contexts by path prefix, so every path under /ota/ reaches ota, and
        // the other three contexts also take longer paths such as /api/login/x.
        http.createContext("/ota/", ex -> handle(ex, this::ota));
        // Four daemon threads handle exchanges, so at most four requests run at once, and these
        // threads alone do not keep the JVM alive.
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        // When 0 was asked for, this gives the port the system actually bound.
        return http.getAddress().getPort();
    }

    /** Base URL with a trailing slash, as Retrofit wants it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        // stop(0) closes the listener without waiting for exchanges in progress, and shutdownNow
        // then interrupts the pool's threads; all sessions are lost with this object.
        http.stop(0);
        pool.shutdownNow();
    }

    // ── handlers ──

    private interface Handler {
        void run(HttpExchange ex) throws Exception;
    }

    private void handle(HttpExchange ex, Handler h) {
        try {
            h.run(ex);
        } catch (Exception e) {
            try {
                // The exception text goes into msg; if the route had already sent headers, this
                // second send fails with IOException, which is dropped, and the request is still
                // logged and closed below.
                sendJson(ex, 500, wrap(500, "服务器错误: " + e, null));
            } catch (IOException ignored) {
            }
        } finally {
            // Runs in finally, so each request is printed; getResponseCode gives -1 when no
            // headers were sent.
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws Exception {
        if (!requireMethod(ex, "POST")) return;
        // A body that is not valid JSON makes Json.parse throw, and handle answers that with a
        // 500.
        Object body = Json.parse(readBody(ex));
        // A missing or non-string field becomes null, which no stored value equals, so such a
        // login fails.
        String user = body instanceof Map ? str(((Map<?, ?>) body).get("username")) : null;
        String pwd = body instanceof Map ? str(((Map<?, ?>) body).get("password")) : null;
        // Users are tried in file order and the first whose name and password both match wins; the
        // password is compared as stored text, with no hashing on this side.
        for (Object o : list(readData("users.json").get("users"))) {
            Map<?, ?> u = (Map<?, ?>) o;
            if (u.get("username").equals(user) && u.get("password").equals(pwd)) {
                // The token is a random UUID without dashes, 32 hex digits; each login adds a
                // session, and earlier tokens for the same user stay valid.
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, user);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("sessionId", token);
                sendJson(ex, 200, wrap(200, "登录成功", data));
                return;
            }
        }
        // Bad credentials still get HTTP 200; the failure shows only as status 400 in the
        // envelope.
        sendJson(ex, 200, wrap(400, "用户名或密码错误", null));
    }

    private void projectList(HttpExchange ex) throws Exception {
        String user = sessionUser(ex);
        // A null user means sessionUser has already sent the 401, so the handler must return
        // without writing.
        if (user == null) return;
        List<Object> rows = new ArrayList<>();
        for (Object o : list(readData("projects.json").get("projects"))) {
            Map<?, ?> p = (Map<?, ?>) o;
            // Only projects whose members list names the signed-in user give rows.
            if (!list(p.get("members")).contains(user)) continue;
            // One row per task, each repeating its project's activeFlag, id and name; a project
            // with two tasks gives two rows, one with no tasks gives none.
            for (Object t : list(p.get("tasks"))) {
                Map<?, ?> task = (Map<?, ?>) t;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("activeFlag", p.get("activeFlag"));
                row.put("flyTaskId", task.get("taskId"));
                row.put("flyTaskName", task.get("taskName"));
                row.put("projectId", p.get("projectId"));
                row.put("projectName", p.get("projectName"));
                rows.add(row);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskList", rows);
        sendJson(ex, 200, wrap(200, "成功", data));
    }

    private void upload(HttpExchange ex) throws Exception {
        if (!requireMethod(ex, "POST")) return;
        String user = sessionUser(ex);
        if (user == null) return;
        Object body = Json.parse(readBody(ex));
        // Valid JSON that is not an array is refused inside the envelope (status 400) while HTTP
        // stays 200.
        if (!(body instanceof List)) {
            sendJson(ex, 200, wrap(400, "请求格式错误", null));
            return;
        }
        List<Object> userProjects = new ArrayList<>();
        for (Object o : list(readData("projects.json").get("projects"))) {
            Map<?, ?> p = (Map<?, ?>) o;
            // Ids go through num, so they are stored as Long and compare with the item's projectId
            // below; a non-numeric id becomes -1.
            if (list(p.get("members")).contains(user)) userProjects.add(num(p.get("projectId")));
        }
        List<Object> answers = new ArrayList<>();
        for (Object o : (List<?>) body) {
            // Each element must be a JSON object, otherwise this cast throws and the whole request
            // gets a 500.
            Map<?, ?> item = (Map<?, ?>) o;
            // Only the last path segment is kept, e.g. "a/b/c.jpg" gives "c.jpg"; a missing
            // fileName becomes the text "null". The same name is echoed back as trueName.
            String name = new File(String.valueOf(item.get("fileName"))).getName();
            Map<String, Object> ans = new LinkedHashMap<>();
            ans.put("trueName", name);
            String error = null;
            byte[] bytes = null;
            if (!userProjects.contains(num(item.get("projectId")))) {
                error = "无权上传到该项目";
            } else {
                try {
                    // The MIME decoder ignores line breaks and other characters outside the Base64
                    // alphabet, so wrapped Base64 text is accepted.
                    bytes = Base64.getMimeDecoder().decode(String.valueOf(item.get("poppyFile")));
                } catch (IllegalArgumentException e) {
                    error = "图片数据无法解码";
                }
                // fileSize is optional and is skipped when decoding already failed; when given it
                // must equal the decoded length, e.g. 1024 declared against 1000 decoded refuses
                // the item.
                if (bytes != null && item.get("fileSize") != null && num(item.get("fileSize")) != bytes.length) {
                    error = "文件大小不符";
                }
            }
            if (error == null) {
                // taskId also goes through num, so an item without one is stored under folder t-1.
                File dir = new File(dataDir, "uploads/p" + num(item.get("projectId")) + "/t" + num(item.get("taskId")));
                dir.mkdirs();
                // Files.write truncates an existing file, so a second upload with the same name
                // replaces the first.
                Files.write(new File(dir, name).toPath(), bytes);
                Map<String, Object> meta = new LinkedHashMap<>();
                // The sidecar JSON keeps every request field except the image data, then adds
                // uploadedBy and uploadedAt in epoch milliseconds.
                for (Map.Entry<?, ?> e : item.entrySet()) {
                    if (!"poppyFile".equals(e.getKey())) meta.put(String.valueOf(e.getKey()), e.getValue());
                }
                meta.put("uploadedBy", user);
                meta.put("uploadedAt", System.currentTimeMillis());
                Files.write(new File(dir, name + ".json").toPath(), Json.write(meta).getBytes(StandardCharsets.UTF_8));
                ans.put("msg", "上传成功");
                ans.put("sendFlag", true);
            } else {
                ans.put("msg", error);
                ans.put("sendFlag", false);
            }
            // Each item gets one answer, in request order, and a refused item does not stop the
            // rest; the envelope still says 200 even if every item was refused.
            answers.add(ans);
        }
        sendJson(ex, 200, wrap(200, "成功", answers));
    }

    private void ota(HttpExchange ex) throws Exception {
        if (!requireMethod(ex, "GET")) return;
        File otaDir = new File(dataDir, "ota").getCanonicalFile();
        String rel = ex.getRequestURI().getPath().substring("/ota/".length());
        // Both paths are made canonical before the prefix test, so a request for
        // /ota/../users.json resolves outside otaDir and gets 404.
        File f = new File(otaDir, rel).getCanonicalFile();
        // Requiring a separator after otaDir also rejects otaDir itself and a sibling such as
        // ota2, and isFile rejects folders.
        if (!f.getPath().startsWith(otaDir.getPath() + File.separator) || !f.isFile()) {
            sendJson(ex, 404, wrap(404, "文件不存在", null));
            return;
        }
        // Any file named manifest.json, at any depth, is rewritten in memory only; the copy on
        // disk is left as it is.
        if (f.getName().equals("manifest.json")) {
            Map<?, ?> manifest = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Object channels = manifest.get("channels");
            // channels must be an object keyed by channel name, otherwise the manifest goes out
            // unchanged; an apkUrl is resolved beside the manifest and skipped when no such file
            // exists.
            if (channels instanceof Map) {
                for (Object c : ((Map<?, ?>) channels).values()) {
                    @SuppressWarnings("unchecked") Map<String, Object> ch = (Map<String, Object>) c;
                    File apk = new File(f.getParentFile(), String.valueOf(ch.get("apkUrl")));
                    if (apk.isFile()) {
                        byte[] b = Files.readAllBytes(apk.toPath());
                        ch.put("sizeBytes", (long) b.length);
                        ch.put("sha256", sha256(b));
                    }
                }
            }
            sendJson(ex, 200, manifest);
            return;
        }
        // Other files are read fully into memory and sent with their exact length as the content
        // length.
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    // ── helpers ──

    /** The signed-in user, or null after answering 401. */
    private String sessionUser(HttpExchange ex) throws IOException {
        // Headers lookup ignores the case of the header name; an absent header gives null and is
        // treated like an unknown token.
        String token = ex.getRequestHeaders().getFirst(HEADER_TOKEN);
        String user = token == null ? null : sessions.get(token);
        if (user == null) sendJson(ex, 401, wrap(401, "登录会话已失效，请重新登录", null));
        return user;
    }

    private boolean requireMethod(HttpExchange ex, String method) throws IOException {
        // The method name compares case-sensitively, so a lowercase "post" gets 405.
        if (method.equals(ex.getRequestMethod())) return true;
        sendJson(ex, 405, wrap(405, "不支持的请求方法", null));
        return false;
    }

    private Map<?, ?> readData(String name) throws IOException {
        // Reads and parses the file on every call; a missing file throws and becomes a 500, and a
        // top level that is not an object fails the cast.
        byte[] b = Files.readAllBytes(new File(dataDir, name).toPath());
        return (Map<?, ?>) Json.parse(new String(b, StandardCharsets.UTF_8));
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The body is always decoded as UTF-8, whatever charset the request declares.
            return out.toString("UTF-8");
        }
    }

    private static Map<String, Object> wrap(int status, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        // A null data is written as "data":null rather than left out.
        m.put("data", data);
        return m;
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is declared before writing, so exactly b.length bytes must follow.
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static List<?> list(Object o) {
        // A missing key or a non-list value becomes an empty list, so loops over absent fields
        // simply do nothing.
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private static long num(Object o) {
        // -1 stands for a missing or non-numeric value; longValue truncates doubles, e.g. 3.9
        // gives 3.
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static final class Json {
        private final String s;
        /**
         * The position in s, advanced by every parsing method as it consumes text.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            // Only whitespace may follow the value, so "{} x" is rejected.
            if (p.i != p.s.length()) throw new IllegalArgumentException("trailing data at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                // This charAt has no bounds check, so text ending right after '{' throws
                // StringIndexOutOfBoundsException rather than IllegalArgumentException; either way
                // handle answers 500.
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    // A repeated key keeps its last value, because put replaces the earlier one.
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            // Literals match by prefix only, so "trueX" reads true and then fails at X.
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + start);
            // Any '.', 'e' or 'E' gives a Double, otherwise a Long: "12" gives 12L, "1.5" and
            // "1e3" give Doubles; characters are only collected, so "1-2" throws
            // NumberFormatException here.
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
            return Long.parseLong(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                // There is no end check, so an unterminated string runs off the text and throws
                // StringIndexOutOfBoundsException.
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    // Exactly four hex digits make one char, so a surrogate pair arrives as two
                    // escapes and stays as two chars.
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped char stands for itself, which covers \", \\ and \/.
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    // Keys go through String.valueOf, so a non-string key is written as its text.
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else {
                // Any other type also lands here and is written by its toString, without quotes.
                sb.append(v); // Number or Boolean
            }
        }
    }
}
