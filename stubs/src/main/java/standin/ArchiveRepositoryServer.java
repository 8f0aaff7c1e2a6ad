/*
 * Stand-in of the outside archive repository that upload ways 3, 5 and 6 deliver to: a small JDK
 * HTTP server on a loopback address answering the three POST requests kd.fi.aef.logic.common.FPYUtils
 * sends, each a JSON object of the upload item's fields, each answered with {code, message, url,
 * data} (code "0000" = success).
 *   /upload   stores the Base64 content (filebase64) as <dir>/<batchCode>/<fileName>, refusing it when
 *             fileMD5 is set and differs from the MD5 of the decoded bytes (code 1002); an item that
 *             carries filePath instead is only recorded. An item with a billidsMap is the batch's
 *             description and registers those bills ("<localId>.<remoteId>" keys). A description
 *             whose XML says <rearchflag>delete</rearchflag> is a withdrawal instead: it removes the
 *             bills' files like /reverse and is refused whole (code 1004) if a bill is unknown.
 *   /notice   marks the batch complete (code 1003 for a batch it never received).
 *   /reverse  removes, for each billidsMap key, that bill's files (uploads whose billId is the local
 *             id, in batches whose description lists the remote id) and drops a description once all
 *             its bills are gone; a bill no description listed gets a data row {billid, message} and
 *             the reply fails (code 1004), the others are still removed.
 * A malformed request is answered with code 1001, a storage failure with 1005. What it holds is
 * kept in <dir>/index.json and read back at start, so a later run can reverse.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ArchiveRepositoryServer {

    private static final String OK = "0000";
    private static final String BAD_REQUEST = "1001";
    private static final String MD5_MISMATCH = "1002";
    private static final String UNKNOWN_BATCH = "1003";
    private static final String UNKNOWN_BILL = "1004";
    private static final String STORE_FAILED = "1005";

    private static final Pattern DELETE_FLAG = Pattern.compile("<rearchflag>\\s*(<!\\[CDATA\\[)?\\s*delete\\s*(\\]\\]>)?\\s*</rearchflag>");

    private final HttpServer server;
    private final Path dir;
    /**
     * batchCode -> {complete: boolean, files: {fileName: {billId, billType, businessType, md5, size,
     * path, bills: [remoteId]}}, withdrawn: [remoteId]}. "bills" marks a description file.
     */
    private final JSONObject batches;

    private ArchiveRepositoryServer(HttpServer server, Path dir, JSONObject batches) {
        this.server = server;
        this.dir = dir;
        this.batches = batches;
    }

    /**
     * Starts the repository on host:port (host must be a loopback address), keeping files in dir.
     */
    public static ArchiveRepositoryServer start(String host, int port, Path dir) {
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalArgumentException("archive repository stand-in serves loopback only, not " + host);
            }
            Files.createDirectories(dir);
            Path index = dir.resolve("index.json");
            JSONObject batches = Files.exists(index)
                    ? JSON.parseObject(new String(Files.readAllBytes(index), StandardCharsets.UTF_8)) : new JSONObject(true);
            HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
            ArchiveRepositoryServer repository = new ArchiveRepositoryServer(server, dir, batches);
            server.createContext("/upload", exchange -> repository.handle(exchange, "upload"));
            server.createContext("/notice", exchange -> repository.handle(exchange, "notice"));
            server.createContext("/reverse", exchange -> repository.handle(exchange, "reverse"));
            server.start();
            return repository;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String request) throws IOException {
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply = reply(BAD_REQUEST, "POST expected");
            } else {
                JSONObject item = parse(body);
                if (item == null) {
                    reply = reply(BAD_REQUEST, "body is not a JSON object");
                } else {
                    synchronized (this) {
                        reply = "upload".equals(request) ? upload(item) : "notice".equals(request) ? notice(item) : reverse(item);
                    }
                }
            }
        } catch (IOException e) {
            reply = reply(STORE_FAILED, String.valueOf(e));
        } catch (RuntimeException e) {
            reply = reply(BAD_REQUEST, String.valueOf(e));
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject upload(JSONObject item) throws IOException {
        String batchCode = "index.json".equals(item.getString("batchCode")) ? null : safeName(item.getString("batchCode"));
        String fileName = safeName(item.getString("fileName"));
        if (batchCode == null || fileName == null) {
            return reply(BAD_REQUEST, "batchCode and fileName are required");
        }
        JSONObject billidsMap = item.getJSONObject("billidsMap");
        String base64 = item.getString("filebase64");
        String path = item.getString("filePath");
        byte[] content = null;
        if (base64 != null && !base64.isEmpty()) {
            try {
                content = Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                return reply(BAD_REQUEST, "filebase64 of " + fileName + " is not Base64");
            }
            String md5 = item.getString("fileMD5");
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(content))) {
                return reply(MD5_MISMATCH, "MD5 of " + fileName + " does not match its content");
            }
            if (billidsMap != null && !billidsMap.isEmpty()
                    && DELETE_FLAG.matcher(new String(content, StandardCharsets.ISO_8859_1)).find()) {
                return withdraw(batchCode, billidsMap);
            }
        } else if (path == null || path.isEmpty()) {
            return reply(BAD_REQUEST, "neither filebase64 nor filePath given for " + fileName);
        }
        JSONObject file = new JSONObject(true);
        file.put("billId", item.get("billId") == null ? null : item.get("billId").toString());
        file.put("billType", item.getString("billType"));
        file.put("businessType", item.get("businessType"));
        if (content != null) {
            Path target = dir.resolve(batchCode).resolve(fileName);
            Files.createDirectories(target.getParent());
            Files.write(target, content);
            file.put("md5", md5(content));
            file.put("size", content.length);
        } else {
            file.put("path", path);
        }
        if (billidsMap != null && !billidsMap.isEmpty()) {
            JSONArray bills = new JSONArray();
            for (String key : billidsMap.keySet()) {
                bills.add(key);
            }
            file.put("bills", bills);
        }
        batch(batchCode).getJSONObject("files").put(fileName, file);
        save();
        JSONObject reply = reply(OK, "stored");
        reply.put("url", batchCode + "/" + fileName);
        return reply;
    }

    private JSONObject notice(JSONObject item) throws IOException {
        String batchCode = item.getString("batchCode");
        JSONObject batch = batchCode == null ? null : batches.getJSONObject(batchCode);
        if (batch == null) {
            return reply(UNKNOWN_BATCH, "batch " + batchCode + " was never received");
        }
        batch.put("complete", true);
        save();
        return reply(OK, "batch " + batchCode + " complete");
    }

    private JSONObject reverse(JSONObject item) throws IOException {
        JSONObject billidsMap = item.getJSONObject("billidsMap");
        JSONArray errors = new JSONArray();
        if (billidsMap != null) {
            for (String key : billidsMap.keySet()) {
                if (!remove(key)) {
                    JSONObject row = new JSONObject(true);
                    row.put("billid", remoteId(key));
                    row.put("message", "bill " + remoteId(key) + " was never archived here");
                    errors.add(row);
                }
            }
        }
        save();
        if (errors.isEmpty()) {
            return reply(OK, "reversed");
        }
        JSONObject reply = reply(UNKNOWN_BILL, errors.size() + " bill(s) were never archived here");
        reply.put("data", errors);
        return reply;
    }

    /**
     * A description marked delete: all its bills must be known, then they are removed as by
     * /reverse and the batch is kept as the withdrawal so its notice finds it.
     */
    private JSONObject withdraw(String batchCode, JSONObject billidsMap) throws IOException {
        List<String> unknown = new ArrayList<>();
        for (String key : billidsMap.keySet()) {
            if (!listed(remoteId(key))) {
                unknown.add(remoteId(key));
            }
        }
        if (!unknown.isEmpty()) {
            return reply(UNKNOWN_BILL, "bill(s) never archived here: " + String.join(", ", unknown));
        }
        JSONArray withdrawn = new JSONArray();
        for (String key : billidsMap.keySet()) {
            remove(key);
            withdrawn.add(remoteId(key));
        }
        batch(batchCode).put("withdrawn", withdrawn);
        save();
        return reply(OK, "withdrawn");
    }

    private boolean listed(String remoteId) {
        for (Object batch : batches.values()) {
            for (Object file : ((JSONObject) batch).getJSONObject("files").values()) {
                JSONArray bills = ((JSONObject) file).getJSONArray("bills");
                if (bills != null) {
                    for (Object key : bills) {
                        if (remoteId.equals(remoteId(key.toString()))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the bill of key "<localId>.<remoteId>" from every batch whose description lists it;
     * false when none does.
     */
    private boolean remove(String key) throws IOException {
        String remoteId = remoteId(key);
        String localId = key.split("\\.")[0];
        boolean found = false;
        for (Iterator<Map.Entry<String, Object>> batchIt = batches.entrySet().iterator(); batchIt.hasNext(); ) {
            Map.Entry<String, Object> batchEntry = batchIt.next();
            JSONObject files = ((JSONObject) batchEntry.getValue()).getJSONObject("files");
            boolean listedHere = false;
            for (Object file : files.values()) {
                JSONArray bills = ((JSONObject) file).getJSONArray("bills");
                if (bills != null && bills.removeIf(bill -> remoteId.equals(remoteId(bill.toString())))) {
                    listedHere = true;
                }
            }
            if (!listedHere) {
                continue;
            }
            found = true;
            for (Iterator<Map.Entry<String, Object>> fileIt = files.entrySet().iterator(); fileIt.hasNext(); ) {
                Map.Entry<String, Object> fileEntry = fileIt.next();
                JSONObject file = (JSONObject) fileEntry.getValue();
                JSONArray bills = file.getJSONArray("bills");
                boolean gone = bills == null ? localId.equals(file.getString("billId")) : bills.isEmpty();
                if (gone) {
                    Files.deleteIfExists(dir.resolve(batchEntry.getKey()).resolve(fileEntry.getKey()));
                    fileIt.remove();
                }
            }
            if (files.isEmpty()) {
                Path batchDir = dir.resolve(batchEntry.getKey());
                if (Files.isDirectory(batchDir)) {
                    try (Stream<Path> left = Files.list(batchDir)) {
                        if (!left.findAny().isPresent()) {
                            Files.delete(batchDir);
                        }
                    }
                }
                batchIt.remove();
            }
        }
        return found;
    }

    private JSONObject batch(String batchCode) {
        JSONObject batch = batches.getJSONObject(batchCode);
        if (batch == null) {
            batch = new JSONObject(true);
            batch.put("complete", false);
            batch.put("files", new JSONObject(true));
            batches.put(batchCode, batch);
        }
        return batch;
    }

    private void save() throws IOException {
        Files.write(dir.resolve("index.json"),
                JSON.toJSONString(batches, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
    }

    private static String remoteId(String key) {
        String[] parts = key.split("\\.");
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /**
     * The name as a single path segment, or null when it cannot be one.
     */
    private static String safeName(String name) {
        if (name == null) {
            return null;
        }
        String safe = name.replace('/', '_').replace('\\', '_').replace('\0', '_').trim();
        return safe.isEmpty() || ".".equals(safe) || "..".equals(safe) ? null : safe;
    }

    private static JSONObject parse(byte[] body) {
        try {
            return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject reply(String code, String message) {
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
