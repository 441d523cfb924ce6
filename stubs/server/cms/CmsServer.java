package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the FMT CMS server (the real one can't be had): a small HTTP server on 127.0.0.1
 * that serves one content folder the way the player's calls expect.
 *
 * <pre>
 * content folder                      answered at (any prefix, so HOST + API_PATH / CMS_PATH fit)
 *   data.json                         .../data.php?channel=CODE  (404 when the channel differs)
 *   uploads/CODE/FILE                 .../uploads/CODE/FILE      (Content-Length, Range)
 *   news.json                         .../news.php
 * </pre>
 * check_status.php answers UPDATED when last_update differs from data.json's fmt.last_update.
 * reportV10.php and stat_*.php store what is posted and answer OK. The licence calls
 * (serial_no.php, devices/check) always refuse: this stand-in registers no device.
 */
public class CmsServer {

    private final File folder;
    private HttpServer server;
    /** Each POST to reportV10.php or stat_*.php: the script name and its form fields. */
    private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** False: files are sent whole (200) whatever Range asks, as by a server that ignores it. */
    public volatile boolean ranges = true;

    public CmsServer(File contentFolder) {
        this.folder = contentFolder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the player's settings.json takes as host. */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public File getFolder() {
        return folder;
    }

    /** The posts of one script (e.g. "stat_click.php"), oldest first. */
    public List<Map<String, String>> getPosts(String script) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (posts) {
            for (Map<String, String> post : posts) {
                if (script.equals(post.get("script"))) {
                    result.add(post);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                query.putAll(parseForm(readBody(ex.getRequestBody())));
            }

            if (path.contains("/uploads/")) {
                sendFile(ex, new File(folder, path.substring(path.indexOf("/uploads/") + 1)));
            } else if (script.equals("data.php")) {
                File data = new File(folder, "data.json");
                if (data.isFile() && query.get("channel") != null && query.get("channel").equals(channelOf(data))) {
                    send(ex, 200, Files.readAllBytes(data.toPath()));
                } else {
                    send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (script.equals("check_status.php")) {
                String lastUpdate = new JSONObject(read("data.json")).getJSONObject("data").getJSONObject("fmt").optString("last_update");
                String status = lastUpdate.equals(query.get("last_update")) ? "NO UPDATE" : "UPDATED";
                send(ex, 200, ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (script.equals("reportV10.php") || (script.startsWith("stat_") && script.endsWith(".php"))) {
                query.put("script", script);
                posts.add(query);
                send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (script.equals("news.php")) {
                sendFile(ex, new File(folder, "news.json"));
            } else if (script.equals("serial_no.php")) {
                send(ex, 200, "{\"status\":\"0\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/devices/check")) {
                send(ex, 200, "{\"code\":\"0\",\"status\":\"DEVICE NOT REGISTERED\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String channelOf(File data) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        return json.getJSONObject("data").getJSONObject("fmt").optString("code");
    }

    /** Serves a file, or the part a "Range: bytes=N-" header asks for. */
    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges && range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        byte[] body = new byte[(int) (file.length() - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        if (start > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        send(ex, start > 0 ? 206 : 200, body);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }
}
