import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the SDK's backend (not part of the SDK; JDK only). Run from the project root:
 *   java stubs/backend/Backend.java [PORT] [DIR]        (PORT 8080, DIR stubs/backend)
 * Listens on 127.0.0.1 only. Any method on /a/b answers the file DIR/a/b.json, or else DIR/a/b as
 * it is (e.g. a PDF for a document action); the query string is ignored. No file: 404 with
 * {"error": ...}. In JSON and text replies "http://backend/" becomes this server's own address (as the
 * request's Host header names it). Each request is logged to stdout: method, path with query, body, status, file.
 */
public class Backend {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/backend").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] in = ex.getRequestBody().readAllBytes();
            String body = new String(in, StandardCharsets.UTF_8);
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
        server.start();
        System.out.println("Backend on http://127.0.0.1:" + port + " serving " + dir);
    }
}
