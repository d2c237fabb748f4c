/*
 * Stand-in for the mobile services API that RestService calls: a small working replacement for
 * running the app here, not the real server. Run: java stubs/MobileServicesStub.java [port]
 * (default 80; start it as root, or pass another port). It serves, under /<client>/api/device/:
 *   GET  diagnostic/<deviceId>  the DiagnosticInfo of client folder stubs/clients/<client>/
 *                               (versions.properties, pvx.apk, pvx2.apk; MD5 hashes computed)
 *   GET  apk/<file>             the file, only with the Authorization the app sends for a device
 *                               that asked for its diagnostic: Basic base64(<deviceId>@<client>)
 *   POST updater/log/add        appends the posted EventLog list to stubs/event-logs.jsonl
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MobileServicesStub {
    private static final Path STUBS = Path.of(System.getProperty("stubs.dir", "stubs"));
    private static final Path EVENT_LOGS = STUBS.resolve("event-logs.jsonl");
    private static final Set<String> devices = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MobileServicesStub::handle);
        server.start();
        System.out.println("Mobile services stand-in on 127.0.0.1:" + port + ", clients in " + STUBS.resolve("clients")
                + ", event logs to " + EVENT_LOGS);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().split("/", 5);
            if (parts.length < 5 || !parts[2].equals("api") || !parts[3].equals("device")) {
                reply(exchange, 404, "");
                return;
            }
            String client = parts[1];
            String route = parts[4];
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (route.startsWith("diagnostic/")) {
                String deviceId = route.substring("diagnostic/".length());
                devices.add(deviceId + "@" + client);
                reply(exchange, 200, diagnostic(client, "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/" + client + "/api/device/apk/"));
            } else if (route.startsWith("apk/")) {
                Path apk = STUBS.resolve("clients").resolve(client).resolve(route.substring("apk/".length()));
                if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"), client)) {
                    reply(exchange, 401, "");
                } else if (!apk.normalize().startsWith(STUBS.resolve("clients").resolve(client)) || !Files.isRegularFile(apk)) {
                    reply(exchange, 404, "");
                } else {
                    byte[] bytes = Files.readAllBytes(apk);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
            } else if (route.equals("updater/log/add") && exchange.getRequestMethod().equals("POST")) {
                try (InputStream body = exchange.getRequestBody()) {
                    String logs = new String(body.readAllBytes(), StandardCharsets.UTF_8).replace("\n", " ");
                    Files.writeString(EVENT_LOGS, logs + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(exchange, 200, "{\"result\": true}");
            } else {
                reply(exchange, 404, "");
            }
        }
    }

    private static boolean isAuthorized(String authorization, String client) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String token = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            return token.endsWith("@" + client) && devices.contains(token);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Every field of the app's DiagnosticInfo, from the client's folder. */
    private static String diagnostic(String client, String apkUrl) throws IOException {
        Path folder = STUBS.resolve("clients").resolve(client);
        boolean exists = Files.isDirectory(folder);
        Properties versions = new Properties();
        if (exists) {
            try (InputStream in = Files.newInputStream(folder.resolve("versions.properties"))) {
                versions.load(in);
            }
        }
        String pvx = versions.getProperty("pvx", "0");
        String pvx2 = versions.getProperty("pvx2", "0");
        return "{" + String.join(",",
                field("clientId", client),
                "\"doesClientExist\":" + exists,
                field("version", pvx),
                field("buildVersion", pvx),
                field("apkFileName", exists ? "pvx.apk" : ""),
                field("apkMD5Hash", md5(folder.resolve("pvx.apk"))),
                field("apkDownloadUrl", exists ? apkUrl + "pvx.apk" : ""),
                field("updaterDownloadUrl", ""),
                "\"updaterVersion\":0",
                field("updaterBuildVersion", ""),
                field("updaterFileName", ""),
                field("oldUpdaterExpirationDate", ""),
                field("apkVersionCode", pvx),
                field("apkFileNameApp2", exists ? "pvx2.apk" : ""),
                field("apkMD5HashApp2", md5(folder.resolve("pvx2.apk"))),
                field("apkDownloadUrlApp2", exists ? apkUrl + "pvx2.apk" : ""),
                field("apkVersionCodeApp2", pvx2),
                field("expirationDateApp2", "")) + "}";
    }

    private static String field(String name, String value) {
        return "\"" + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return "";
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
