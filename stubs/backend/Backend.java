/*
 * Fakes PubNub's subscribe beside the file server by matching only the channels written in the
 * path. A channel-group or filter-expr query parameter, both of which PubNub's subscribe honours,
 * is ignored here. So a client listening only through channel groups receives nothing, and a
 * filter lets every message on the named channels through.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's backend (not part of the SDK; JDK only). Run from the project root:
 *   java stubs/backend/Backend.java [PORT] [DIR]        (PORT 8080, DIR stubs/backend)
 * Listens on 127.0.0.1 only. Any method on /a/b answers the file DIR/a/b.json, or else DIR/a/b as
 * it is (e.g. a PDF for a document action); the query string is ignored. No file: 404 with
 * {"error": ...}. In JSON and text replies "http://backend/" becomes this server's own address (as the
 * request's Host header names it). Each request is logged to stdout: method, path with query, body, status, file.
 *
 * PubNub part: a stand-in for the two PubNub calls the message room and message center make through
 * the pubnub-gson client (its "origin" is this server, from the screens' websocket_auth). Messages are
 * kept in memory; keys and auth are not checked; other PubNub calls answer 404 as any unknown path.
 *   GET /v2/subscribe/SUBKEY/CHANNEL[,CHANNEL...]/0?tt=T  the client's long-poll: tt 0 (or none) answers
 *     at once with a time token; else it waits up to 5 s for messages published on the channels after
 *     T and answers {"t":{"t":T2,"r":"1"},"m":[{"a":"1","c":CHANNEL,"d":MESSAGE,"p":{"t":T2,"r":1}}...]}
 *     (no message: "m" is empty and T2 is T).
 *   POST /publish/PUBKEY/SUBKEY/0/CHANNEL/0 with a JSON value as body (or GET .../0/CHANNEL/0/VALUE,
 *     URL-encoded) publishes it on CHANNEL; answers [1,"Sent","T"]. E.g. while the message room is open:
 *     curl -d '"hello"' http://127.0.0.1:8080/publish/demo/demo/0/members-1001/0
 */
public class Backend {
    static final List<Object[]> published = new ArrayList<>(); // {channel, time token, JSON value}
    static long lastToken;

    /** The answer to a PubNub subscribe or publish on path, or null when path is no such call. */
    static String pubNub(String path, String query, String body) throws InterruptedException {
        Matcher m = Pattern.compile("publish/[^/]+/[^/]+/0/([^/]+)/0(?:/(.+))?").matcher(path);
        synchronized (published) {
            if (m.matches()) {
                published.add(new Object[]{m.group(1), next(), m.group(2) != null ? m.group(2) : body});
                published.notifyAll();
                return "[1,\"Sent\",\"" + lastToken + "\"]";
            }
            if (!(m = Pattern.compile("v2/subscribe/[^/]+/([^/]+)/0").matcher(path)).matches()) return null;
            List<String> channels = List.of(m.group(1).split(","));
            Matcher tt = Pattern.compile("(?:^|&)tt=(\\d+)").matcher(query == null ? "" : query);
            long since = tt.find() ? Long.parseLong(tt.group(1)) : 0, until = System.currentTimeMillis() + 5000;
            if (since == 0) return "{\"t\":{\"t\":" + next() + ",\"r\":\"1\"},\"m\":[]}";
            for (long left = 5000; ; left = until - System.currentTimeMillis()) {
                StringBuilder ms = new StringBuilder();
                long t = since;
                for (Object[] p : published)
                    if ((long) p[1] > since && channels.contains(p[0]))
                        ms.append(ms.length() > 0 ? "," : "").append("{\"a\":\"1\",\"c\":\"").append(p[0]).append("\",\"d\":")
                                .append(p[2]).append(",\"p\":{\"t\":").append(t = (long) p[1]).append(",\"r\":1}}");
                if (ms.length() > 0 || left <= 0) return "{\"t\":{\"t\":" + t + ",\"r\":\"1\"},\"m\":[" + ms + "]}";
                published.wait(left);
            }
        }
    }

    /** A new time token (tenths of microseconds, as PubNub's), later than every one before. */
    static long next() { return lastToken = Math.max(lastToken + 1, System.currentTimeMillis() * 10000); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/backend").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] in = ex.getRequestBody().readAllBytes();
            String body = new String(in, StandardCharsets.UTF_8), pubNub;
            try { pubNub = pubNub(path, ex.getRequestURI().getRawQuery(), body); } catch (InterruptedException e) { return; }
            if (pubNub != null) {
                byte[] out = pubNub.getBytes(StandardCharsets.UTF_8);
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " body=" + body + " -> 200 pubnub " + pubNub);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
                return;
            }
            Path file = dir.resolve(path + ".json").normalize();
            if (!Files.isRegularFile(file)) file = dir.resolve(path).normalize();
            boolean ok = file.startsWith(dir) && Files.isRegularFile(file);
            String type = ok ? URLConnection.guessContentTypeFromName(file.toString()) : null;
            if (type == null) type = "application/json";
            byte[] out = ok ? Files.readAllBytes(file) : ("{\"error\":\"no stub for /" + path + "\"}").getBytes(StandardCharsets.UTF_8);
            if (type.endsWith("json") || type.startsWith("text/")) // links to this server: "http://backend/x"
                out = new String(out, StandardCharsets.UTF_8).replace("http://backend/", "http://" + ex.getRequestHeaders().getFirst("Host") + "/").getBytes(StandardCharsets.UTF_8);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " body="
                    + (body.length() > 2000 ? body.substring(0, 2000) + "...(" + in.length + " bytes)" : body)
                    + " -> " + (ok ? "200 " + dir.relativize(file) : "404"));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(ok ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); // a subscribe long-poll holds its thread
        server.start();
        System.out.println("Backend on http://127.0.0.1:" + port + " serving " + dir);
    }
}
