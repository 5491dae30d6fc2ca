// Stand-in for the news portal that RssParser reads; the real portal can't be reached from here.
// It serves, from a posts file, the listing pages that RssParser scrapes (/najnovije/ and
// /category/{srbija,sport,kultura}/, ten posts a page, newest first, .../page/N/ for later pages)
// and the RSS 2.0 feed at its feed addresses. With --listings-down every listing page answers 503,
// so the app falls back to the feed.
// Start: java stubs/PortalStub.java [port] [--listings-down]   (posts: stubs/posts.tsv)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub {
    private static final Map<String, String> LABELS =
            Map.of("srbija", "Србија", "sport", "Спорт", "kultura", "Култура");
    private static final Pattern LISTING =
            Pattern.compile("/(najnovije|category/([a-z]+))/(?:page/(\\d+)/)?");

    record Post(int id, String category, OffsetDateTime published, String title, String text) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8080;
        boolean down = Arrays.asList(args).contains("--listings-down");
        HttpServer server = start(port, Path.of("stubs/posts.tsv"), down);
        System.out.println("Portal stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + (down ? " with the listing pages down" : ""));
    }

    public static HttpServer start(int port, Path postsFile, boolean listingsDown) throws IOException {
        List<Post> posts = new ArrayList<>();
        for (String line : Files.readAllLines(postsFile)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            posts.add(new Post(posts.size() + 1, f[0], OffsetDateTime.parse(f[1]), f[2], f[3]));
        }
        posts.sort(Comparator.comparing(Post::published).reversed());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, posts, listingsDown);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, List<Post> posts, boolean listingsDown) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("/feed/") || (query != null && query.contains("feed="))) {
            send(exchange, 200, "application/rss+xml", feed(posts, base));
            return;
        }
        Matcher m = LISTING.matcher(path);
        if (!m.matches()) {
            send(exchange, 404, "text/html", "<h1>404</h1>");
            return;
        }
        if (listingsDown) {
            send(exchange, 503, "text/html", "<h1>503</h1>");
            return;
        }
        String category = m.group(2);
        int page = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
        List<Post> listed = posts.stream().filter(p -> category == null || p.category().equals(category)).toList();
        int from = (page - 1) * 10;
        if (page < 1 || from >= listed.size()) {
            send(exchange, 404, "text/html", "<h1>404</h1>");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(category == null ? "Најновије" : LABELS.getOrDefault(category, category))
                .append("</title></head><body>\n");
        for (Post p : listed.subList(from, Math.min(from + 10, listed.size()))) {
            html.append("<article><h2><a href=\"").append(link(base, p)).append("\">").append(p.title())
                    .append("</a></h2><img src=\"").append(image(base, p)).append("\" alt=\"\">")
                    .append("<time datetime=\"").append(p.published()).append("\">")
                    .append(p.published().toLocalDate()).append("</time>")
                    .append("<p class=\"excerpt\">").append(p.text()).append("</p>")
                    .append("<span class=\"category\">").append(LABELS.getOrDefault(p.category(), p.category()))
                    .append("</span></article>\n");
        }
        send(exchange, 200, "text/html", html.append("</body></html>\n").toString());
    }

    /** Each post's image goes in one place, by its id: enclosure, media:content or content:encoded. */
    private static String feed(List<Post> posts, String base) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel><title>Портал</title><link>")
                .append(base).append("</link>\n");
        for (Post p : posts) {
            String img = image(base, p);
            rss.append("<item><title>").append(p.title()).append("</title><link>").append(link(base, p))
                    .append("</link><pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(p.published()))
                    .append("</pubDate><dc:creator>Редакција</dc:creator><category>")
                    .append(LABELS.getOrDefault(p.category(), p.category())).append("</category><description>")
                    .append(p.text().substring(0, p.text().indexOf('.') + 1)).append("</description>");
            if (p.id() % 3 == 0) rss.append("<enclosure url=\"").append(img).append("\" type=\"image/jpeg\" length=\"0\"/>");
            if (p.id() % 3 == 1) rss.append("<media:content url=\"").append(img).append("\" medium=\"image\"/>");
            rss.append("<content:encoded><![CDATA[")
                    .append(p.id() % 3 == 2 ? "<p><img src=\"" + img + "\" alt=\"\"></p>" : "")
                    .append("<p>").append(p.text()).append("</p>]]></content:encoded></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private static String link(String base, Post p) {
        return base + p.category() + "/vest-" + p.id() + "/";
    }

    private static String image(String base, Post p) {
        return base + "slike/vest-" + p.id() + ".jpg";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
