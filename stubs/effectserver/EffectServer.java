// Stand-in for the maker's art-effect server (not available): answers, over HTTPS,
// POST /{prefix}/{styleKey}/{suffix} carrying a JPEG with that picture run through an effect
// chosen by the style key, as PNG. Plain JVM code (no android.*) so tests can run it in-process.
package effectserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EffectServer {
    private static SSLContext tls;

    private EffectServer() {
    }

    public static HttpsServer start(int port, String pathPrefix, String pathSuffix) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        Pattern route = Pattern.compile("/" + Pattern.quote(pathPrefix) + "/([^/]+)/" + Pattern.quote(pathSuffix) + "/?");
        server.createContext("/", exchange -> {
            try {
                Matcher m = route.matcher(exchange.getRequestURI().getPath());
                if (!"POST".equals(exchange.getRequestMethod()) || !m.matches()) {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                BufferedImage picture;
                try (InputStream body = exchange.getRequestBody()) {
                    picture = ImageIO.read(body);
                } catch (IOException e) {
                    picture = null;
                }
                if (picture == null) {
                    reply(exchange, 400, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(apply(m.group(1), picture), "png", png);
                reply(exchange, 200, "image/png", png.toByteArray());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * TLS with a key that keytool makes for this run (two days, for 127.0.0.1 and localhost). This
     * JVM's clients, the app under Robolectric among them, trust its certificate through the
     * javax.net.ssl.trustStore properties, as a test device would with the certificate installed.
     */
    public static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        try {
            Path dir = Files.createTempDirectory("effectserver");
            Path keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12");
            String password = "effectserver";
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", password).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12"), trustStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                keyStore.load(in, password.toCharArray());
            }
            trustStore.load(null, null);
            trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));
            try (OutputStream out = Files.newOutputStream(trust)) {
                trustStore.store(out, password.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The key's number (e.g. 58 in "style58", else a hash) picks one of six pixel operations, the
     * hue of a tint laid over the result and the tint's strength.
     * Operations: invert, grayscale, sepia, posterize, channel rotation, solarize.
     */
    static BufferedImage apply(String styleKey, BufferedImage in) {
        String digits = styleKey.replaceAll("\\D", "");
        int n = digits.isEmpty() ? styleKey.hashCode() & 0xffff
                : Integer.parseInt(digits.substring(Math.max(0, digits.length() - 6)));
        int op = n % 6, levels = 2 + n % 4;
        int tint = Color.HSBtoRGB((n * 47 % 360) / 360f, 0.8f, 1f);
        float t = 0.15f + (n % 5) * 0.05f;
        int w = in.getWidth(), h = in.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                int[] c = pixel(op, levels, r, g, b);
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    int v = Math.round(Math.min(255, c[i]) * (1 - t) + (tint >> (16 - 8 * i) & 255) * t);
                    rgb = rgb << 8 | v;
                }
                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    private static int[] pixel(int op, int levels, int r, int g, int b) {
        int step = 255 / (levels - 1), l = (r * 299 + g * 587 + b * 114) / 1000;
        return switch (op) {
            case 0 -> new int[] {255 - r, 255 - g, 255 - b};
            case 1 -> new int[] {l, l, l};
            case 2 -> new int[] {(r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                    (r * 272 + g * 534 + b * 131) / 1000};
            case 3 -> new int[] {(r + step / 2) / step * step, (g + step / 2) / step * step, (b + step / 2) / step * step};
            case 4 -> new int[] {g, b, r};
            default -> new int[] {r > 127 ? 255 - r : r, g > 127 ? 255 - g : g, b > 127 ? 255 - b : b};
        };
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String prefix = args.length > 1 ? args[1] : "effect", suffix = args.length > 2 ? args[2] : "result";
        start(port, prefix, suffix);
        System.out.println("Effect server on https://127.0.0.1:" + port + "/" + prefix + "/{styleKey}/" + suffix);
    }
}
