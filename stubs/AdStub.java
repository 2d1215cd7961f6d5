/*
 * Stand-in for the ad service (not the real one): the ad server ad.sdkhost.example, the tracking
 * host t.sdkhost.example and the crash-report host report.sdkhost.example, as one HTTPS server on
 * 127.0.0.1:443. It prints every request it receives, and computes its answers from the request:
 *   /adserver/app.json?z=Z  an image banner ad for zone Z, except these zones:
 *                           404 and 500 answer that status, 1 answers a body that is not JSON
 *   /banner.png             a plain placeholder PNG, 320x50
 *   /third?z=Z&n=N          third-party tracking: {"imp":[N URLs],"click":[N URLs]}
 *   /sdk_exception (POST)   takes the crash report in the body
 *   anything else           200 (impressions, clicks, /e error URLs)
 * Any request for zone 408 (z=408, or a crash report filed under zone 408) is held 30 s first,
 * past each of the app's timeouts.
 * Run: java stubs/AdStub.java <PKCS12 key store> (password changeit); stubs/with-stub.sh does it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdStub {
    static final String AD = "https://ad.sdkhost.example", TRACK = "https://t.sdkhost.example";

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", AdStub::handle);
        server.start();
        System.out.println("stand-in ad service listening on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("stub got: " + exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                    + (body.isEmpty() ? "" : "\n  body: " + body.replace("\n", "\n  ")));
            String zone = param(query, "z", "0");
            if (zone.equals("408") || String.valueOf(query).contains("%2F408%2F")) Thread.sleep(30000);
            if (path.equals("/adserver/app.json")) {
                switch (zone) {
                    case "404": send(exchange, 404, "text/plain", "no such zone"); break;
                    case "500": send(exchange, 500, "text/plain", "server error"); break;
                    case "1": send(exchange, 200, "text/plain", "this is not JSON"); break;
                    default: send(exchange, 200, "application/json", ad(zone, param(query, "adid", "0")));
                }
            } else if (path.equals("/banner.png")) {
                BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(0xF57C00));
                graphics.fillRect(0, 0, 320, 50);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/third")) {
                int n = Integer.parseInt(param(query, "n", "1"));
                List<String> imp = new ArrayList<>(), click = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    imp.add("\"" + TRACK + "/imp?z=" + zone + "&n=" + i + "\"");
                    click.add("\"" + TRACK + "/click?z=" + zone + "&n=" + i + "\"");
                }
                send(exchange, 200, "application/json", "{\"imp\":" + imp + ",\"click\":" + click + "}");
            } else {
                send(exchange, 200, "text/plain", "ok");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String ad(String zone, String adid) {
        return "{\"result\":\"1\",\"error_msg\":\"\",\"p\":\"" + adid + "\",\"item\":{\"bannerType\":1,"
                + "\"bannerContent\":\"" + AD + "/banner.png?z=" + zone + "\","
                + "\"bannerUrl\":\"" + AD + "/click?z=" + zone + "\","
                + "\"impTarck\":\"" + TRACK + "/imp?z=" + zone + "\","
                + "\"thirdPartyTrackUrl\":\"" + TRACK + "/third?z=" + zone + "\",\"P\":\"" + zone + "\"}}";
    }

    static String param(String query, String name, String otherwise) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return otherwise;
    }

    static void send(HttpExchange exchange, int status, String type, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
