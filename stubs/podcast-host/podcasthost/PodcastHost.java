/*
 * Stand-in for the podcast and radio servers, which can't be had here.
 *
 * Serves the podcasts' RSS feeds and episode audio from stubs/podcast-host/files/
 * (http://localhost:47030/<Screen>/feed.xml and its enclosures), a live radio stream at
 * /radio that loops radio.mp3 (16 kbps CBR MP3) paced at its bitrate, and a SHOUTcast-style
 * status page at /7.html computed from the stream's own connections:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *
 * Standalone: java stubs/podcast-host/podcasthost/PodcastHost.java [port]   (from the project root)
 * In-process: PodcastHost.start() / PodcastHost.stop()
 * Folder: system property podcasthost.dir, else stubs/podcast-host under the working directory.
 */
package podcasthost;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PodcastHost {
    public static final int PORT = 47030;
    public static final String RADIO_TITLE = "Two Tone Test Signal";
    public static final String RADIO_NAME = "Test Tone Radio";
    static final int BITRATE = 16; // kbps of radio.mp3, constant bit rate
    static final int MAX_LISTENERS = 32;
    private static final String SERVER_PROPERTY = "podcasthost.server";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static Path dir;
    private static byte[] radio;
    private static int current;
    private static int peak;
    private static final Map<String, Integer> addresses = new ConcurrentHashMap<>();

    private PodcastHost() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("podcasthost.port", PORT));
        System.out.println("Podcast host on http://localhost:" + server.getAddress().getPort() + "/ serving " + dir);
        Thread.currentThread().join();
    }

    /** Starts the host on port 47030 (or -Dpodcasthost.port) unless it already runs. */
    public static HttpServer start() throws IOException {
        return start(Integer.getInteger("podcasthost.port", PORT));
    }

    public static synchronized HttpServer start(int port) throws IOException {
        // One host per JVM, even when a test sandbox loads this class again.
        Object running = System.getProperties().get(SERVER_PROPERTY);
        if (running instanceof HttpServer) {
            return (HttpServer) running;
        }
        dir = Paths.get(System.getProperty("podcasthost.dir", "stubs/podcast-host")).toAbsolutePath().normalize();
        radio = Files.readAllBytes(dir.resolve("radio.mp3"));
        peak = current; // listeners of a stopped host leave by themselves
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (java.net.BindException e) {
            return null; // another process on this machine serves the same files already
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "podcast-host");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", PodcastHost::handle);
        // The server's dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
        System.getProperties().put(SERVER_PROPERTY, s);
        return s;
    }

    public static synchronized void stop() {
        Object running = System.getProperties().remove(SERVER_PROPERTY);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/radio")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + status() + "</body></html>";
                send(ex, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = dir.resolve("files").resolve(path.substring(1)).normalize();
                if (!file.startsWith(dir.resolve("files")) || !Files.isRegularFile(file)) {
                    send404(ex);
                    return;
                }
                send(ex, contentType(file.toString()), Files.readAllBytes(file));
            }
        }
    }

    /** The 7.html figures: current, status, peak, max, unique, bitrate, title. */
    static synchronized String status() {
        // STREAMSTATUS is fixed at 1 and SONGTITLE at RADIO_TITLE here, where a SHOUTcast server
        // reports whether a source is feeding the stream and the title that source last sent.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + BITRATE + "," + RADIO_TITLE;
    }

    private static void stream(HttpExchange ex) throws IOException {
        Headers h = ex.getResponseHeaders();
        // Only these ICY headers are set: no icy-metaint is sent and a request's Icy-MetaData
        // header is ignored, so unlike a SHOUTcast server no title blocks are ever mixed into the
        // audio.
        h.set("Content-Type", "audio/mpeg");
        h.set("icy-name", RADIO_NAME);
        h.set("icy-br", String.valueOf(BITRATE));
        h.set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (PodcastHost.class) {
            if (current >= MAX_LISTENERS) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            current++;
            peak = Math.max(peak, current);
            addresses.merge(address, 1, Integer::sum);
        }
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int step = BITRATE * 1000 / 8 / 4; // a quarter second of audio
            for (int pos = 0; ; ) {
                int n = Math.min(step, radio.length - pos);
                out.write(radio, pos, n);
                out.flush();
                pos = (pos + n) % radio.length; // loops the file
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the host stops
        } finally {
            synchronized (PodcastHost.class) {
                current--;
                addresses.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        int from = 0;
        int to = data.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only a single range is honoured: a list such as bytes=0-99,200-299 fails the pattern,
        // and the whole file goes back with 200, as HTTP allows, instead of a multipart 206.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Integer.parseInt(m.group(2)));
                }
            }
            if (from > to) {
                h.set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        ex.getResponseBody().write(data, from, length);
    }

    private static void send404(HttpExchange ex) throws IOException {
        byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(404, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
        if (!ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseBody().write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml; charset=UTF-8";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }
}
