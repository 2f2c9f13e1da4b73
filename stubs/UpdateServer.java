package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替身：App 的更新伺服器（真正的伺服器無法取得）。以 HTTPS 在 127.0.0.1:443 提供指定資料夾中的檔案，
 * 網址路徑即檔案路徑（例如 /updates/android.json），找不到時回 404。憑證是 build/aapt.sh 產生的
 * 一次性自簽憑證 target/stub.p12（app.example）；app.example 由 JVM 設定 jdk.net.hosts.file 指向本機。
 * 單獨啟動：java stubs/UpdateServer.java 資料夾
 */
public final class UpdateServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private UpdateServer() {}

    public static HttpsServer start(Path root) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        System.out.println("UpdateServer: https://app.example/ <- " + args[0]);
    }
}
