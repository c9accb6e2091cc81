package com.pribefen.guard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the parent's cloud server that the app calls, on 127.0.0.1. Serves
 * GET /version.json and GET /KidGuard.apk from DIR; POST /feedback and POST /request append the
 * body to feedback.txt and requests.txt in DIR; POST /cmd/<deviceId> (the parent's side) queues a
 * command under the next id and GET /cmd/<deviceId> answers the newest {"id","cmd"} for that
 * device, 404 when none.
 * Run alone: java stubs/test/com/pribefen/guard/GuardServer.java PORT DIR
 */
public class GuardServer {
    private final HttpServer http;
    private final File dir;
    private final Map<String, String> newest = new HashMap<String, String>();
    private long nextId = 1;

    public GuardServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                try { serve(ex); } finally { ex.close(); }
            }
        });
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (!post && (path.equals("/version.json") || path.equals("/KidGuard.apk"))) {
            File f = new File(dir, path.substring(1));
            if (!f.isFile()) { reply(ex, 404, ""); return; }
            ex.sendResponseHeaders(200, f.length());
            OutputStream out = ex.getResponseBody();
            Files.copy(f.toPath(), out);
            out.close();
        } else if (post && (path.equals("/feedback") || path.equals("/request"))) {
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                FileOutputStream out = new FileOutputStream(new File(dir, path.substring(1) + (path.equals("/feedback") ? ".txt" : "s.txt")), true);
                out.write(body);
                out.write('\n');
                out.close();
            }
            reply(ex, 200, "ok");
        } else if (path.startsWith("/cmd/") && path.length() > 5) {
            String device = path.substring(5);
            synchronized (this) {
                if (post) {
                    String cmd = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                    long id = nextId++;
                    newest.put(device, "{\"id\":" + id + ",\"cmd\":\"" + cmd.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
                    reply(ex, 200, "{\"id\":" + id + "}");
                } else if (newest.containsKey(device)) {
                    reply(ex, 200, newest.get(device));
                } else {
                    reply(ex, 404, "");
                }
            }
        } else {
            reply(ex, 404, "");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) { OutputStream out = ex.getResponseBody(); out.write(b); out.close(); }
    }

    public static void main(String[] args) throws Exception {
        GuardServer s = new GuardServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GuardServer on " + s.url() + ", files in " + args[1]);
    }
}
