// Stand-in for the app store's web server, which can't be had here: an HTTP server on loopback
// that answers the details address for the packages of catalogue.tsv with a page carrying the
// genre as the store shows it ([itemprop=genre]), and 404 for other packages.
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {
    public static final File CATALOGUE = new File("stubs/store/catalogue.tsv");
    private static final String DETAILS_PATH = "/store/apps/details";
    private final Map<String, String> genres = new HashMap<>();
    private final HttpServer server;

    public StoreServer(File catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (!line.startsWith("#") && fields.length == 2) genres.put(fields[0], fields[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(DETAILS_PATH, this::details);
        server.start();
    }

    /** The address that AppCategory.STORE_DETAILS_PROPERTY takes. */
    public String getDetailsAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + DETAILS_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void details(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("id=")) id = parameter.substring(3);
        }
        String genre = genres.get(id);
        String page = genre == null ? "<html><body>Not found</body></html>"
                : "<html><body><h1>" + id + "</h1>"
                + (genre.isEmpty() ? "" : "<a itemprop=\"genre\" href=\"/store/apps/category\">" + genre + "</a>")
                + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(genre == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
