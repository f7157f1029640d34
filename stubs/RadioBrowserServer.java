// Stand-in for the radio-browser.info API: station search and top clicks over a stations file
// ("name<TAB>tag1,tag2<TAB>country" a line), in file order (topclick: most streams first);
// each station streams the one audio file. stationuuid is a UUID made from the name.
// Usage: java stubs/RadioBrowserServer.java --port 0 <stations file> <audio file>
// Prints its base URL first once it listens.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class RadioBrowserServer {
    record Station(String uuid, String name, String tags, String country, AtomicInteger clicks) {}

    static final List<Station> stations = new ArrayList<>();
    static String base;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            String[] f = (line + "\t\t").split("\t", -1);
            String uuid = UUID.nameUUIDFromBytes(f[0].getBytes(UTF_8)).toString();
            if (!line.isBlank()) stations.add(new Station(uuid, f[0], f[1], f[2], new AtomicInteger()));
        }
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", x -> handle(x, Path.of(args[3])));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println(base);
    }

    static void handle(HttpExchange x, Path audio) throws IOException {
        String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery(), top = "/json/stations/topclick/";
        Stream<Station> found = null;
        for (Station s : stations) {
            // Here clickcount rises with each request to a station's stream path. The real service
            // counts clicks through its own click call, not through the stream.
            if (path.equals("/stream/" + s.uuid)) { s.clicks.incrementAndGet(); sendFile(x, audio); return; }
        }
        if (path.equals("/json/stations/search")) {
            String name = param(raw, "name", "").toLowerCase(), tag = param(raw, "tag", "");
            found = stations.stream().filter(s -> s.name.toLowerCase().contains(name)
                    && (tag.isEmpty() || Stream.of(s.tags.split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(tag))))
                    .limit(Integer.parseInt(param(raw, "limit", "100")));
        } else if (path.startsWith(top)) {
            found = stations.stream().sorted(Comparator.comparingInt(s -> -s.clicks.get())).limit(Integer.parseInt(path.substring(top.length())));
        }
        // Every station reports votes 0 and an empty favicon, and both url and url_resolved point
        // at this server's own /stream/ path. The real service gives each station's stored values
        // and its own stream address.
        byte[] body = (found == null ? "Not found" : found.map(s -> "{\"stationuuid\":\"" + s.uuid + "\",\"name\":" + quote(s.name)
                + ",\"url\":\"" + base + "stream/" + s.uuid + "\",\"url_resolved\":\"" + base + "stream/" + s.uuid
                + "\",\"favicon\":\"\",\"tags\":" + quote(s.tags) + ",\"country\":" + quote(s.country)
                + ",\"votes\":0,\"clickcount\":" + s.clicks + "}").collect(Collectors.joining(",", "[", "]"))).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", found == null ? "text/plain" : "application/json");
        x.sendResponseHeaders(found == null ? 404 : 200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static String param(String raw, String k, String fallback) {
        Matcher m = Pattern.compile("(?:^|&)" + k + "=([^&]*)").matcher("" + raw);
        return m.find() ? URLDecoder.decode(m.group(1), UTF_8) : fallback;
    }

    static String quote(String s) {
        var b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    // The whole file, or the range "bytes=from-[to]" that a Range header asks for.
    static void sendFile(HttpExchange x, Path file) throws IOException {
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher("" + x.getRequestHeaders().getFirst("Range"));
        boolean part = r.lookingAt();
        long len = Files.size(file), from = part ? Long.parseLong(r.group(1)) : 0;
        long to = part && !r.group(2).isEmpty() ? Math.min(len - 1, Long.parseLong(r.group(2))) : len - 1;
        var h = x.getResponseHeaders();
        h.set("Content-Type", URLConnection.guessContentTypeFromName(file.toString()));
        h.set("Accept-Ranges", "bytes");
        if (part) h.set("Content-Range", from > to ? "bytes */" + len : "bytes " + from + "-" + to + "/" + len);
        x.sendResponseHeaders(from > to ? 416 : part ? 206 : 200, from > to ? -1 : to - from + 1);
        try (var in = Files.newInputStream(file); var out = x.getResponseBody()) {
            in.skip(from);
            out.write(in.readNBytes((int) Math.max(0, to - from + 1)));
        }
    }
}
