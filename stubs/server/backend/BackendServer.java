// Stands in for the app's backend server: a small HTTP server on the loopback address that answers
// every endpoint under /calligraphy/ from its own data and keeps its state in memory while it runs.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public final class BackendServer {
    static final String CONTEXT = "/calligraphy/";

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Set<String> prefixes = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> keys = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final List<BiConsumer<String, Call>> observers = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Whether a user id is a VIP user now (set by AccountApi). */
    Predicate<String> vipUser = id -> false;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer() {
        keys.add(Crypto.DEFAULT_KEY);
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with every endpoint registered. */
    public static BackendServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        BackendServer s = new BackendServer();
        AccountApi.register(s);
        ContentApi.register(s);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext(CONTEXT, s::serve);
        s.http.start();
        s.log("backend server on " + s.url() + " (" + s.endpoints.size() + " endpoints)");
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + CONTEXT;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** Registers an endpoint under its name, the last segment of the request path; returns the one it replaces. */
    public Endpoint handle(String name, Endpoint e) {
        return endpoints.put(name, e);
    }

    /** An endpoint that also answers every path starting with its name (such as the invite link + code). */
    void handlePrefix(String name, Endpoint e) {
        handle(name, e);
        prefixes.add(name);
    }

    /** Is told of every answered call (endpoint name, call), e.g. to count the works a user reads. */
    void observe(BiConsumer<String, Call> observer) {
        observers.add(observer);
    }

    /** Remembers a request key handed out by getSecretCode. */
    void addKey(String key) {
        keys.add(key);
    }

    /** A solid-colour PNG. */
    public static byte[] png(int w, int h, int rgb) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        int[] row = new int[img.getWidth()];
        java.util.Arrays.fill(row, rgb & 0xFFFFFF);
        for (int y = 0; y < img.getHeight(); y++) {
            img.setRGB(0, y, img.getWidth(), 1, row, 0, img.getWidth());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Reads a data file shipped next to these sources (property backend.dataDir, else stubs/server). */
    static String readData(String name) {
        List<File> candidates = new ArrayList<>();
        String dir = System.getProperty("backend.dataDir");
        if (dir != null) {
            candidates.add(new File(dir, name));
        }
        candidates.add(new File("stubs/server", name));
        try {
            File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(new File(classes, "../../stubs/server/" + name));
        } catch (Exception ignored) {
            // no code source: skip
        }
        for (File f : candidates) {
            if (f.isFile()) {
                try {
                    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
        }
        throw new IllegalStateException("data file not found: " + name + " (set backend.dataDir)");
    }

    private void serve(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().getPath();
        String path = full.length() > CONTEXT.length() ? full.substring(CONTEXT.length()) : "";
        String line = ex.getRequestMethod() + " " + path;
        Call call = null;
        try {
            Map<String, String> form = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, type, form, files);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
            }
            JSONObject req = new JSONObject();
            String enc = form.remove("json");
            boolean bad = false;
            if (enc != null && enc.trim().length() > 0) {
                String plain = enc.trim().startsWith("{") ? enc : Crypto.decryptRequest(enc, keySnapshot());
                if (plain == null) {
                    bad = true;
                } else {
                    req = JSON.parseObject(plain);
                }
            }
            JSONObject shown = (JSONObject) req.clone();
            for (String k : new String[]{"secret", "newsecret", "oldsecret"}) {
                if (shown.containsKey(k)) {
                    shown.put(k, "***");
                }
            }
            line += " " + shown.toJSONString() + (files.isEmpty() ? "" : " files=" + files.keySet());
            call = new Call(this, ex, path, req, form, files);
            Endpoint e = route(path);
            if (bad) {
                call.fail("1000", "请求数据无法解密，请重新打开应用");
            } else if (e == null) {
                call.notFound();
            } else {
                e.handle(call);
                if (!call.answered()) {
                    call.fail("9998", "服务器未作答");
                }
                for (BiConsumer<String, Call> o : observers) {
                    o.accept(name(path), call);
                }
            }
        } catch (Exception e) {
            line += " error " + e;
            e.printStackTrace();
            if (call != null && !call.answered()) {
                call.fail("9998", "服务器内部错误");
            } else if (call == null) {
                byte[] msg = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(400, msg.length);
                ex.getResponseBody().write(msg);
            }
        } finally {
            ex.close();
        }
        if (call != null) {
            line += " -> " + call.status + (call.rspcode.isEmpty() ? "" : " " + call.rspcode);
        }
        log(line);
    }

    List<String> keySnapshot() {
        synchronized (keys) {
            return new ArrayList<>(keys);
        }
    }

    private static String name(String path) {
        String last = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return last.substring(last.lastIndexOf('/') + 1);
    }

    private Endpoint route(String path) {
        Endpoint e = endpoints.get(name(path));
        if (e != null) {
            return e;
        }
        synchronized (prefixes) {
            for (String p : prefixes) {
                if (path.startsWith(p)) {
                    return endpoints.get(p);
                }
            }
        }
        int slash = path.indexOf('/');
        return slash > 0 ? endpoints.get(path.substring(0, slash)) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> form) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: parts with a file name go to files, the others to form. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> form, Map<String, byte[]> files) {
        String boundary = null;
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new IllegalArgumentException("multipart without boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            String partType = null;
            for (String h : headers.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-type:")) {
                    partType = h.substring(13).trim().toLowerCase();
                }
            }
            if (name != null) {
                if (fileName != null || (partType != null && !partType.startsWith("text/"))) {
                    files.put(name, data);
                } else {
                    form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String h : headers.split("\r\n")) {
            if (!h.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : h.substring(h.indexOf(':') + 1).split(";")) {
                p = p.trim();
                if (p.startsWith(param + "=")) {
                    return p.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("listening on " + s.port());
    }
}
