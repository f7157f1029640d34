// Stand-in for the app's update server: GET /latest.json names the newest version and
// GET /sonora.apk serves the given file as the package to download.
// Usage: java stubs/UpdateServer.java --port 0 <version name> <version code> <package file>
// Prints its base URL first once it listens.
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        String name = args[2];
        int code = Integer.parseInt(args[3]);
        Path apk = Path.of(args[4]);
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = path.equals("/latest.json")
                    ? String.format("{\"version\":\"%s\",\"versionCode\":%d,\"url\":\"%ssonora.apk\"}", name, code, base).getBytes("UTF-8")
                    : path.equals("/sonora.apk") ? Files.readAllBytes(apk) : null;
            x.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.out.println(base);
    }
}
