/*
 * Stand-in for the teletext page server at Settings.jteletextURI, which can't be had here. It is
 * not part of the MIDlet: plain Java SE, started with `java stubs/TeletextServer.java` from the
 * project's root (port 80 needs root), or by the tests. It answers
 * /jteletext/jteletext.php?page=N&width=W (GET query or POST form body) with stubs/pages/N.txt
 * in UTF-8, each line word-wrapped to at most W characters, and 404 for a page with no file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class TeletextServer {
    static final Path PAGES = Paths.get("stubs", "pages");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/jteletext/jteletext.php", TeletextServer::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws IOException {
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : (form == null ? "" : form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        Path page = PAGES.resolve(params.get("page") + ".txt");
        if (!Files.isRegularFile(page)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String text = wrap(new String(Files.readAllBytes(page), StandardCharsets.UTF_8),
                Integer.parseInt(params.get("width")));
        // no Content-Length, as a script's output comes
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Cuts each line at spaces into lines of at most width characters; a longer word is split. */
    static String wrap(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (line.length() <= width) {
                out.append(line).append('\n');
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : line.trim().split(" +")) {
                while (word.length() > width) {
                    if (current.length() > 0) {
                        out.append(current).append('\n');
                        current.setLength(0);
                    }
                    out.append(word, 0, width).append('\n');
                    word = word.substring(width);
                }
                if (current.length() > 0 && current.length() + 1 + word.length() > width) {
                    out.append(current).append('\n');
                    current.setLength(0);
                }
                if (current.length() > 0)
                    current.append(' ');
                current.append(word);
            }
            out.append(current).append('\n');
        }
        return out.toString();
    }
}
