// Stand-in for a Subsonic music server (REST API 1.16.1, JSON, token auth checked for real) with
// the calls the Sonora client makes, over a library read at start from a folder laid out as
// Artist/[YYYY - ]Album/NN Title.ext (see the README). Playlists, stars and plays live in
// memory; the "recent" and "frequent" album lists hold only played albums.
// Usage: java stubs/SubsonicServer.java --port 0 --user U --password P <musicFolder>
// Prints its base URL first once it listens.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.*;

public class SubsonicServer {
    static abstract class E { int id; String name, starred; abstract Map<String, Object> json(); }

    static class Artist extends E {
        List<Album> albums = new ArrayList<>();
        Map<String, Object> json() { return m("id", "" + id, "name", name, "albumCount", albums.size(), "starred", starred); }
    }

    static class Album extends E {
        Artist artist; Path dir; String genre; int year, plays; long created, played;
        List<Song> songs = new ArrayList<>();
        Map<String, Object> json() {
            return m("id", "" + id, "name", name, "artist", artist.name, "artistId", "" + artist.id, "coverArt", "" + id,
                    "songCount", songs.size(), "duration", duration(songs), "playCount", plays, "year", year > 0 ? year : null,
                    "genre", genre, "created", iso(created), "starred", starred);
        }
    }

    static class Song extends E {
        Album album; Path file; String suffix; int track, seconds, plays; long size;
        Map<String, Object> json() {
            Album a = album;
            return m("id", "" + id, "parent", "" + a.id, "title", name, "album", a.name, "albumId", "" + a.id,
                    "artist", a.artist.name, "artistId", "" + a.artist.id, "track", track > 0 ? track : null,
                    "year", a.year > 0 ? a.year : null, "genre", a.genre, "coverArt", "" + a.id, "size", size,
                    "contentType", URLConnection.guessContentTypeFromName(file.toString()), "suffix", suffix,
                    "duration", seconds, "type", "music", "playCount", plays, "starred", starred);
        }
    }

    static class Playlist extends E {
        long created; List<Song> songs = new ArrayList<>();
        Map<String, Object> json() {
            return m("id", "" + id, "name", name, "songCount", songs.size(), "duration", duration(songs),
                    "created", iso(created), "owner", user);
        }
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static final List<Artist> artists = new ArrayList<>();
    static final List<Album> albums = new ArrayList<>();
    static final List<Song> songs = new ArrayList<>();
    static final List<Playlist> playlists = new ArrayList<>(); // a deleted one leaves null, so ids stay indexes
    static Map<String, List<String>> q;
    static String user, password;
    static long clock;

    public static void main(String[] args) throws Exception {
        user = args[3];
        password = args[5];
        var songName = Pattern.compile("(?i)(?:(\\d+)[ .-]+)?(.+)\\.(wav|mp3|flac|ogg|m4a)");
        for (Path artistDir : list(Path.of(args[6]), true)) {
            Artist artist = add(artists, new Artist(), artistDir.getFileName().toString());
            for (Path dir : list(artistDir, true)) {
                Album album = add(albums, new Album(), dir.getFileName().toString());
                album.artist = artist;
                album.dir = dir;
                artist.albums.add(album);
                Matcher year = Pattern.compile("(\\d{4}) - (.+)").matcher(album.name);
                if (year.matches()) { album.year = Integer.parseInt(year.group(1)); album.name = year.group(2); }
                var props = new Properties();
                Path propsFile = dir.resolve("album.properties");
                if (Files.exists(propsFile)) props.load(new StringReader(Files.readString(propsFile)));
                album.genre = props.getProperty("genre");
                album.year = Integer.parseInt(props.getProperty("year", "" + album.year).trim());
                for (Path file : list(dir, false)) {
                    Matcher n = songName.matcher(file.getFileName().toString());
                    if (!n.matches()) continue;
                    Song song = add(songs, new Song(), n.group(2));
                    song.track = n.group(1) == null ? 0 : Integer.parseInt(n.group(1));
                    song.suffix = n.group(3).toLowerCase();
                    song.file = file;
                    song.album = album;
                    song.size = Files.size(file);
                    // Only WAV files get a duration; other formats report 0 seconds here, where a
                    // real server reads the length from the file.
                    song.seconds = song.suffix.equals("wav") ? wavSeconds(file) : 0;
                    album.songs.add(song);
                    album.created = Math.max(album.created, Files.getLastModifiedTime(file).toMillis());
                }
            }
        }
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/rest/", SubsonicServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static List<Path> list(Path dir, boolean dirs) throws IOException {
        try (var s = Files.list(dir)) { return s.filter(p -> Files.isDirectory(p) == dirs).sorted().toList(); }
    }

    static <T extends E> T add(List<T> list, T e, String name) {
        e.id = list.size() + 1;
        e.name = name;
        list.add(e);
        return e;
    }

    // The data chunk's size over the byte rate of the fmt chunk, which comes first in WAV files.
    static int wavSeconds(Path file) throws IOException {
        byte[] head;
        try (var in = Files.newInputStream(file)) { head = in.readNBytes(4096); }
        var b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int data = new String(head, ISO_8859_1).indexOf("data", 36);
        return data < 0 || b.getInt(28) <= 0 ? 0 : (int) Math.round(Integer.toUnsignedLong(b.getInt(data + 4)) / (double) b.getInt(28));
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange x) throws IOException {
        String method = x.getRequestURI().getPath().substring(6).replaceFirst("\\.view$", "");
        Object r;
        try {
            synchronized (SubsonicServer.class) {
                q = query(x.getRequestURI().getRawQuery());
                // Only token auth is taken here, and u, t, s, v and c are all required. A request
                // that uses the real API's plain p password instead fails with code 10 for the
                // missing t.
                String u = req("u"), t = req("t"), s = req("s"), v = req("v"), c = req("c");
                var md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((password + s).getBytes(UTF_8)));
                if (!u.equals(user) || !t.equals(md5)) throw new Fail(40, "Wrong username or password");
                r = call(method);
            }
        } catch (Exception e) {
            r = m("status", "failed", "error", m("code", e instanceof Fail f ? f.code : 0, "message", "" + e.getMessage()));
        }
        if (r instanceof Path p) sendFile(x, p);
        else if (r == null) { x.sendResponseHeaders(404, -1); x.close(); }
        else {
            var body = m("status", "ok", "version", "1.16.1");
            body.putAll((Map<String, Object>) r);
            // The answer is always JSON, whatever f asks for, while a real Subsonic server answers
            // in XML unless f=json is given.
            byte[] bytes = json(m("subsonic-response", body)).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        }
    }

    // The answer's fields, a Path to send as a file, or null for HTTP 404.
    static Object call(String method) throws IOException {
        switch (method) {
            case "ping": return m();
            case "getArtists": {
                var index = new TreeMap<String, List<Object>>();
                // Artists are indexed by their first letter as it stands, and ignoredArticles is
                // empty. A real server by default files names such as "The ..." under the next
                // word.
                for (Artist a : artists) index.computeIfAbsent(a.name.substring(0, 1).toUpperCase(), k -> new ArrayList<>()).add(a.json());
                var list = new ArrayList<Object>();
                index.forEach((k, v) -> list.add(m("name", k, "artist", v)));
                return m("artists", m("ignoredArticles", "", "index", list));
            }
            case "getArtist": { Artist a = find(artists, req("id")); return m("artist", with(a.json(), "album", a.albums)); }
            case "getAlbum": { Album a = find(albums, req("id")); return m("album", with(a.json(), "song", a.songs)); }
            case "getAlbumList2": {
                String type = req("type");
                int size = Math.min(num("size", 10), 500), offset = num("offset", 0);
                var l = new ArrayList<>(albums);
                switch (type) {
                    case "newest" -> l.sort(Comparator.comparingLong(a -> -a.created));
                    case "recent" -> { l.removeIf(a -> a.played == 0); l.sort(Comparator.comparingLong(a -> -a.played)); }
                    case "frequent" -> { l.removeIf(a -> a.plays == 0); l.sort(Comparator.comparingInt(a -> -a.plays)); }
                    case "random" -> Collections.shuffle(l);
                    case "alphabeticalByName" -> l.sort(Comparator.comparing(a -> a.name.toLowerCase()));
                    case "byGenre" -> { String g = req("genre"); l.removeIf(a -> !g.equalsIgnoreCase(a.genre)); }
                    case "byYear" -> {
                        int from = Integer.parseInt(req("fromYear")), to = Integer.parseInt(req("toYear"));
                        l.removeIf(a -> a.year < Math.min(from, to) || a.year > Math.max(from, to));
                        l.sort(Comparator.comparingInt(a -> from <= to ? a.year : -a.year));
                    }
                    // The real API's highest, starred and alphabeticalByArtist list types are not
                    // handled and fail here with code 0.
                    default -> throw new Fail(0, "Unknown list type: " + type);
                }
                return m("albumList2", m("album", jsons(l.stream().skip(offset).limit(size))));
            }
            case "getGenres": {
                var list = new ArrayList<Object>();
                albums.stream().filter(a -> a.genre != null).collect(Collectors.groupingBy(a -> a.genre, TreeMap::new, Collectors.toList()))
                        .forEach((g, l) -> list.add(m("value", g, "songCount", l.stream().mapToInt(a -> a.songs.size()).sum(), "albumCount", l.size())));
                return m("genres", m("genre", list));
            }
            case "search3": {
                String s = req("query").replace("\"", "").trim().toLowerCase();
                return m("searchResult3", m("artist", hits(artists, s, "artist"), "album", hits(albums, s, "album"), "song", hits(songs, s, "song")));
            }
            case "getStarred2": return m("starred2", m("artist", starred(artists), "album", starred(albums), "song", starred(songs)));
            case "star":
            case "unstar": {
                var targets = new ArrayList<E>(finds(songs, "id"));
                targets.addAll(finds(albums, "albumId"));
                targets.addAll(finds(artists, "artistId"));
                String when = method.equals("star") ? iso(tick()) : null;
                for (E e : targets) e.starred = when;
                return m();
            }
            case "scrobble": {
                req("id");
                var played = finds(songs, "id");
                // Plays are stamped with this server's clock, and the real API's time parameter is
                // ignored.
                if (!"false".equals(one("submission"))) for (Song s : played) { s.plays++; s.album.plays++; s.album.played = tick(); }
                return m();
            }
            case "getPlaylists": return m("playlists", m("playlist", jsons(playlists.stream().filter(Objects::nonNull))));
            case "getPlaylist": { Playlist p = find(playlists, req("id")); return m("playlist", with(p.json(), "entry", p.songs)); }
            case "createPlaylist": {
                var add = finds(songs, "songId");
                // name is always required here, so the real API's form that passes playlistId to
                // replace an existing playlist's songs fails with code 10.
                Playlist p = add(playlists, new Playlist(), req("name"));
                p.songs.addAll(add);
                p.created = tick();
                return m("playlist", with(p.json(), "entry", p.songs));
            }
            case "updatePlaylist": {
                Playlist p = find(playlists, req("playlistId"));
                var add = finds(songs, "songIdToAdd");
                // The indexes are of the list before this call, so remove from the back.
                var drop = new TreeSet<Integer>(Comparator.reverseOrder());
                for (String i : all("songIndexToRemove")) drop.add(Integer.parseInt(i));
                for (int i : drop) if (i >= 0 && i < p.songs.size()) p.songs.remove(i);
                p.songs.addAll(add);
                // The real API's comment and public parameters for updatePlaylist are ignored
                // here.
                if (one("name") != null) p.name = one("name");
                return m();
            }
            case "deletePlaylist": { playlists.set(find(playlists, req("id")).id - 1, null); return m(); }
            case "getLyrics": {
                String artist = one("artist"), title = one("title");
                for (Song s : songs) {
                    Path text = Path.of(s.file.toString().replaceFirst("\\.[^.]+$", ".txt"));
                    if ((title == null || title.equalsIgnoreCase(s.name)) && (artist == null || artist.equalsIgnoreCase(s.album.artist.name))
                            && Files.exists(text)) {
                        return m("lyrics", m("artist", s.album.artist.name, "title", s.name, "value", Files.readString(text)));
                    }
                }
                return m("lyrics", m());
            }
            // The file is sent as stored, and the real API's maxBitRate, format and other
            // transcoding parameters are ignored.
            case "stream": return find(songs, req("id")).file;
            case "getCoverArt": {
                // The size parameter is ignored, so the stored image comes back at its own size
                // rather than scaled as a real server does.
                Album a = find(albums, req("id"));
                for (String f : List.of("cover.jpg", "cover.png", "folder.jpg", "folder.png")) {
                    if (Files.exists(a.dir.resolve(f))) return a.dir.resolve(f);
                }
                return null;
            }
            default: throw new Fail(0, "Unknown method: " + method);
        }
    }

    static List<Object> hits(List<? extends E> list, String s, String kind) {
        // artistOffset, albumOffset and songOffset are ignored, so paging through search results
        // always returns the first page.
        return jsons(list.stream().filter(e -> e.name.toLowerCase().contains(s)).limit(num(kind + "Count", 20)));
    }

    static List<Object> starred(List<? extends E> list) { return jsons(list.stream().filter(e -> e.starred != null)); }

    static List<Object> jsons(Stream<? extends E> s) { return s.map(e -> (Object) e.json()).toList(); }

    static Map<String, Object> with(Map<String, Object> json, String key, List<? extends E> list) {
        json.put(key, jsons(list.stream()));
        return json;
    }

    static <T> T find(List<T> list, String id) {
        T t = null;
        try { t = list.get(Integer.parseInt(id) - 1); } catch (RuntimeException e) { }
        if (t == null) throw new Fail(70, "Not found: " + id);
        return t;
    }

    static <T> List<T> finds(List<T> list, String k) { return all(k).stream().map(id -> find(list, id)).toList(); }

    static int duration(List<Song> list) { return list.stream().mapToInt(s -> s.seconds).sum(); }

    // Strictly increasing, so "recent" keeps the order of plays within one millisecond.
    static long tick() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }

    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    static String one(String k) { var l = q.get(k); return l == null ? null : l.get(0); }

    static List<String> all(String k) { return q.getOrDefault(k, List.of()); }

    static int num(String k, int fallback) { String v = one(k); return v == null ? fallback : Integer.parseInt(v); }

    static String req(String k) {
        if (one(k) == null) throw new Fail(10, "Required parameter is missing: " + k);
        return one(k);
    }

    // --- helpers shared by the stand-ins ---
    static Map<String, List<String>> query(String raw) {
        var r = new HashMap<String, List<String>>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            r.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), k -> new ArrayList<>()).add(kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return r;
    }

    static Map<String, Object> m(Object... kv) {
        var r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> map) return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(SubsonicServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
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
