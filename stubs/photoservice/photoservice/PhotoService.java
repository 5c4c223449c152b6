/*
 * Stand-in for the photo service behind Consts.BASE_URL (the real one can't be had here): a small
 * HTTP server that answers from its own folder of pictures. A picture named <placeID>.<ext> in
 * logos/ makes that place's logo (type 0), in stickers/ its sticker (type 1). The app reaches it
 * through the JVM's proxy settings (http.proxyHost / http.proxyPort), with Consts unchanged.
 *
 *   java stubs/photoservice/photoservice/PhotoService.java FOLDER PORT
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoService {

    /** The device tokens that the app sends: tablet and phone. */
    private static final List<String> DEVICES = Arrays.asList("W45JHDnj", "shBHWJ5");
    private static final String[] FOLDERS = {"logos", "stickers"};

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ios_v2/api.php", exchange -> place(exchange, folder));
        server.createContext("/pictures/", exchange -> picture(exchange, folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("photo service on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void place(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String json;
        File picture = null;
        int type = 0;
        for (int i = 0; i < FOLDERS.length && picture == null; i++) {
            picture = find(new File(folder, FOLDERS[i]), query.get("placeID"));
            type = i;
        }
        if (!"place".equals(query.get("method"))) {
            json = error(3, "Unknown method");
        } else if (!DEVICES.contains(query.get("typeDevice"))) {
            json = error(2, "Unknown device");
        } else if (picture == null) {
            json = error(1, "Place not found");
        } else {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/"
                    + FOLDERS[type] + "/" + picture.getName();
            json = "{\"code\":0,\"data\":{\"picture\":\"" + url + "\",\"type\":" + type + "}}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void picture(HttpExchange exchange, File folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File picture = null;
        if (parts.length == 4 && Arrays.asList(FOLDERS).contains(parts[2])) {
            File file = new File(new File(folder, parts[2]), parts[3]);
            if (file.isFile() && file.getParentFile().equals(new File(folder, parts[2]))) picture = file;
        }
        if (picture == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
        }
    }

    /** The picture of a place: the file whose name without its extension is the place's id. */
    private static File find(File dir, String placeId) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().replaceFirst("\\.[^.]*$", "").equals(placeId)) return file;
        }
        return null;
    }

    private static String error(int code, String text) {
        return "{\"code\":" + code + ",\"errorText\":\"" + text + "\"}";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
