/*
 * Stand-in for Budzik's update server, which can't be had here; not the real server. It serves,
 * on loopback only, the version file that UpdateManager reads and the APK file that it announces.
 * sha256 and rozmiar are computed from the given APK when the server starts; the file itself is
 * read at each download.
 *
 * Start: java stubs/update/UpdateServer.java APK VERSION_CODE [VERSION_NAME] [PORT]
 * Point the app at it with -Dbudzik.update.url=http://127.0.0.1:PORT/budzik-wersja.json
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class UpdateServer {
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes any free port. */
    public static UpdateServer start(Path apk, int versionCode, String versionName, int port)
            throws IOException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(apk);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String version = "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\""
                + ",\"url\":\"" + base + "/budzik.apk\""
                + ",\"sha256\":\"" + sha256 + "\""
                + ",\"rozmiar\":" + bytes.length
                + ",\"tytulAktualizacji\":\"Dostępna aktualizacja\""
                + ",\"opisAktualizacji\":\"Nowa wersja Budzika jest gotowa do instalacji.\""
                + ",\"przyciskAktualizacji\":\"Aktualizuj\"}";
        server.createContext("/budzik-wersja.json", exchange ->
                send(exchange, "application/json", version.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/budzik.apk", exchange ->
                send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.start();
        return new UpdateServer(server);
    }

    public String versionUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/budzik-wersja.json";
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream output = exchange.getResponseBody()) {
            if (found) output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java stubs/update/UpdateServer.java APK VERSION_CODE [VERSION_NAME] [PORT]");
            System.exit(2);
        }
        UpdateServer server = start(Path.of(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : args[1], args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("Update stand-in: -Dbudzik.update.url=" + server.versionUrl());
    }
}
