// Stand-in for Wikipedia's MediaWiki API, for the Sonora client's one search call
// (/w/api.php?...&generator=search&gsrsearch=Q...): over an articles file ("Title<TAB>extract" a
// line; pageid = line number) it answers the article whose title, then extract, holds most words of Q.
// Usage: java stubs/WikipediaServer.java --port 0 <articles file>
// Prints its base URL first once it listens.
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WikipediaServer {
    public static void main(String[] args) throws Exception {
        var articles = Files.readAllLines(Path.of(args[2]));
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/w/api.php", x -> {
            Matcher q = Pattern.compile("(?:^|&)gsrsearch=([^&]*)").matcher("" + x.getRequestURI().getRawQuery());
            var asked = words(q.find() ? URLDecoder.decode(q.group(1), UTF_8) : "");
            String found = "";
            long best = 0;
            for (int i = 0; i < articles.size(); i++) {
                String[] a = (articles.get(i) + "\t").split("\t", 2);
                long score = words(a[0]).stream().filter(asked::contains).count() * 100_000
                        + words(a[1]).stream().filter(asked::contains).count();
                if (score <= best) continue;
                best = score;
                found = ",\"query\":{\"pages\":{\"" + (i + 1) + "\":{\"pageid\":" + (i + 1) + ",\"ns\":0,\"title\":" + quote(a[0])
                        + ",\"index\":1,\"extract\":" + quote(a[1].strip()) + "}}}";
            }
            byte[] body = ("{\"batchcomplete\":\"\"" + found + "}").getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static Set<String> words(String s) {
        return Stream.of(s.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    static String quote(String s) {
        var b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }
}
