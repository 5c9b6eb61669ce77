/*
 * A small working replacement of the app's update server, for this machine (JDK's com.sun.net.httpserver).
 * It answers a request for a path with the file of that name from its folder, whatever the method
 * (HttpUtils sends POST), and 404 when there is none. Whoever publishes a version puts beside the APK
 * a JSON file such as update.json: {"new_version_code": N, "apk_url": "http://.../app.apk"}.
 * Start: java stubs/UpdateServer.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            File file = new File(folder, exchange.getRequestURI().getPath());
            System.out.println("UpdateServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (file.isFile() ? " 200" : " 404"));
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("UpdateServer: serving " + new File(args[0]).getAbsolutePath() + " on port " + args[1]);
    }
}
