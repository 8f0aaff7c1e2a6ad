/*
 * Stand-in of the DowJones image server that upload way 1 delivers to: a small JDK HTTP server on a
 * loopback address answering the two POST requests kd.fi.aef.common.util.DowJonesVideoImp sends,
 * each a JSON object {username, password, bill, billid, billDowsId, ...}, each answered with
 * {success, message}.
 *   /services/UploadAttachment.ashx  stores the Base64 content (data) as <dir>/<billDowsId>/<fileName>,
 *                                    replacing a file of the same name.
 *   /services/DeleteBillInfo.ashx    removes the folder of billDowsId with every file in it; a bill it
 *                                    holds no folder for is answered {success: false, notExist: true}.
 * Credentials are taken as sent and not checked. A request that is not a JSON object, lacks the
 * names or uses a name with a path separator or ".." fails with a message. What it holds is the
 * folder itself, so a later run can delete what an earlier one stored.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ImageServer {

    private final HttpServer server;
    private final Path dir;

    private ImageServer(HttpServer server, Path dir) {
        this.server = server;
        this.dir = dir;
    }

    /**
     * Starts the image server on host:port (host must be a loopback address), keeping files in dir.
     */
    public static ImageServer start(String host, int port, Path dir) {
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalArgumentException("image server stand-in serves loopback only, not " + host);
            }
            Files.createDirectories(dir);
            HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
            ImageServer images = new ImageServer(server, dir);
            server.createContext("/services/UploadAttachment.ashx", exchange -> images.handle(exchange, true));
            server.createContext("/services/DeleteBillInfo.ashx", exchange -> images.handle(exchange, false));
            server.start();
            return images;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean upload) throws IOException {
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            Object request = "POST".equals(exchange.getRequestMethod()) ? JSON.parse(new String(body, StandardCharsets.UTF_8)) : null;
            if (!(request instanceof JSONObject)) {
                reply = reply(false, "POST of a JSON object expected");
            } else {
                synchronized (this) {
                    reply = upload ? upload((JSONObject) request) : delete((JSONObject) request);
                }
            }
        } catch (IOException | RuntimeException e) {
            reply = reply(false, String.valueOf(e));
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject upload(JSONObject request) throws IOException {
        String bill = safeName(request.getString("billDowsId"));
        String fileName = safeName(request.getString("fileName"));
        String data = request.getString("data");
        if (bill == null || fileName == null || data == null) {
            return reply(false, "billDowsId, fileName and data are required");
        }
        Path folder = Files.createDirectories(dir.resolve(bill));
        Files.write(folder.resolve(fileName), Base64.getDecoder().decode(data));
        return reply(true, "stored " + bill + "/" + fileName);
    }

    private JSONObject delete(JSONObject request) throws IOException {
        String bill = safeName(request.getString("billDowsId"));
        if (bill == null) {
            return reply(false, "billDowsId is required");
        }
        Path folder = dir.resolve(bill);
        if (!Files.isDirectory(folder)) {
            JSONObject reply = reply(false, "no bill " + bill);
            reply.put("notExist", true);
            return reply;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
        return reply(true, "deleted " + bill);
    }

    private static String safeName(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return null;
        }
        return name;
    }

    private static JSONObject reply(boolean success, String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", success);
        reply.put("message", message);
        return reply;
    }
}
