// Stand-in for an OpenAI-compatible chat endpoint (POST /v1/chat/completions, "stream" as
// server-sent events). No model behind it: it answers from the last user message alone.
// - "- " candidate lines and "up to N" (N defaults to 5): up to N of those lines without the
//   "- ", those sharing most words with the rest of the prompt first;
// - starting with "Translate": each line after the first blank line, then "» " + that line;
// - else a short markdown text naming the song after `Song: "` (title up to the next quote,
//   artist after " by "), or the prompt's first line.
// Usage: java stubs/AiServer.java --port 0 ; prints its base URL first once it listens.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AiServer {
    static String src;
    static int at;

    public static void main(String[] args) throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", AiServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange x) throws IOException {
        if (!x.getRequestMethod().equals("POST") || !x.getRequestURI().getPath().endsWith("/chat/completions")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        src = new String(x.getRequestBody().readAllBytes(), UTF_8);
        at = 0;
        var body = (Map<String, Object>) parse();
        String prompt = "";
        for (Object o : (List<Object>) body.get("messages")) {
            var msg = (Map<String, Object>) o;
            if ("user".equals(msg.get("role"))) prompt = String.valueOf(msg.get("content"));
        }
        String answer = answer(prompt);
        boolean stream = "true".equals(body.get("stream"));
        x.getResponseHeaders().set("Content-Type", stream ? "text/event-stream" : "application/json");
        x.sendResponseHeaders(200, 0);
        try (var out = new PrintStream(x.getResponseBody(), true, UTF_8)) { // flushes at each event's newline
            // The reply carries only choices; the real API also sends id, model, usage and a
            // finish_reason, which this never sends, streamed or not.
            if (!stream) out.print("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":" + quote(answer) + "}}]}");
            else {
                for (String piece : answer.split("(?<= )|(?<=\n)")) out.print("data: {\"choices\":[{\"delta\":{\"content\":" + quote(piece) + "}}]}\n\n");
                out.print("data: [DONE]\n\n");
            }
        }
    }

    static String answer(String prompt) {
        List<String> lines = List.of(prompt.split("\\R"));
        var items = lines.stream().filter(l -> l.startsWith("- ")).map(l -> l.substring(2)).toList();
        Matcher upTo = Pattern.compile("(?i)\\bup to\\b(?: (\\d+))?").matcher(prompt);
        if (!items.isEmpty() && upTo.find()) {
            var asked = words(lines.stream().filter(l -> !l.startsWith("- ")).collect(Collectors.joining(" ")));
            return items.stream().sorted(Comparator.comparingLong(i -> -words(i).stream().filter(asked::contains).count()))
                    .limit(upTo.group(1) == null ? 5 : Integer.parseInt(upTo.group(1))).collect(Collectors.joining("\n"));
        }
        if (prompt.startsWith("Translate")) {
            String[] parts = prompt.split("\\R[ \\t]*\\R", 2);
            return Stream.of((parts.length < 2 ? "" : parts[1]).split("\\R")).map(l -> l.isBlank() ? "" : l + "\n» " + l)
                    .collect(Collectors.joining("\n"));
        }
        Matcher song = Pattern.compile("Song: \"([^\"]*)\"(?: by ([^\\n]*))?").matcher(prompt);
        String name = lines.isEmpty() ? "" : lines.get(0);
        if (song.find()) name = "\"" + song.group(1) + "\"" + (song.group(2) == null ? "" : " by " + song.group(2).trim());
        return "## " + name + "\n\nA few words on " + name + " from a stand-in that answers from the prompt alone.\n\n"
                + "- Point the AI base URL at a real endpoint for real notes.";
    }

    // Lower-case words of three letters or more, so "a", "to" and the like match nothing.
    static Set<String> words(String s) {
        return Stream.of(s.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> w.length() > 2).collect(Collectors.toSet());
    }

    // Just enough JSON for a request body (objects, arrays, strings; other literals stay text),
    // reading ',' and ':' as blanks.
    static Object parse() {
        char c = src.charAt(skip());
        at++;
        if (c == '{' || c == '[') {
            var map = new HashMap<String, Object>();
            var list = new ArrayList<Object>();
            while (src.charAt(skip()) != '}' && src.charAt(at) != ']') {
                if (c == '[') list.add(parse());
                else map.put((String) parse(), parse());
            }
            at++;
            return c == '{' ? map : list;
        }
        if (c != '"') {
            int from = at - 1;
            while (",]} \t\r\n".indexOf(src.charAt(at)) < 0) at++;
            return src.substring(from, at);
        }
        var b = new StringBuilder();
        for (; (c = src.charAt(at++)) != '"'; b.append(c)) {
            if (c != '\\') continue;
            int e = "bfnrt".indexOf(c = src.charAt(at++));
            c = c == 'u' ? (char) Integer.parseInt(src.substring(at, at += 4), 16) : e >= 0 ? "\b\f\n\r\t".charAt(e) : c;
        }
        return b.toString();
    }

    static int skip() {
        while (" \t\r\n,:".indexOf(src.charAt(at)) >= 0) at++;
        return at;
    }

    static String quote(String s) {
        var b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }
}
