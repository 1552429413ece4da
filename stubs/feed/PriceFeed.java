/*
 * Stand-in for the price server behind PreciousMetalsWidget.METALS_URL, which can't be had here.
 * Serves /metals.xml on 127.0.0.1 port 80 in the form DgcscHandler reads, with prices read from a
 * plain text file at every request, one line each: metal market currency ask bid (per gram).
 * The body is gzipped only when the request asks for gzip, unless a second argument "plain" makes
 * it ignore that request, as some servers do.
 *
 * Run: java stubs/feed/PriceFeed.java <prices file> [plain]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class PriceFeed {
    public static void main(String[] args) throws IOException {
        Path prices = Path.of(args[0]);
        boolean plain = args.length > 1 && args[1].equals("plain");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/metals.xml", exchange -> {
            byte[] body = xml(Files.readAllLines(prices)).getBytes(StandardCharsets.UTF_8);
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (!plain && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving http://127.0.0.1/metals.xml from " + prices);
    }

    /** One MetalPrice element per metal, dated now in UTC, holding one Price per currency. */
    static String xml(List<String> lines) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        Map<String, StringBuilder> metals = new LinkedHashMap<>();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5) continue;
            metals.computeIfAbsent(f[0], metal -> new StringBuilder(String.format(
                    "  <MetalPrice metal=\"%s\" market=\"%s\" date=\"%s\">\n", metal, f[1], date)))
                    .append(String.format("    <Price currencycode=\"%s\"><Ask>%s</Ask><Bid>%s</Bid></Price>\n", f[2], f[3], f[4]));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MetalPrices>\n");
        for (StringBuilder metal : metals.values()) {
            xml.append(metal).append("  </MetalPrice>\n");
        }
        return xml.append("</MetalPrices>\n").toString();
    }
}
