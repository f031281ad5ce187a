/*
 * Stand-in for Amazon S3 object storage, part of the local server (LocalServer): path-style
 * PUT / GET / HEAD / DELETE of /bucket/key as the AWS SDK for Android sends them (plain or
 * aws-chunked bodies; Content-MD5 checked; ETag = hex MD5 of the stored bytes, as the SDK
 * verifies). The bytes go to a temporary folder, the metadata stays in memory.
 */
package com.quataza.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore {

    /** What is known of one stored object. */
    public static class StoredObject {
        public final String bucket;
        public final String key;
        public final File file;
        public final String etag;
        public final String contentType;
        public final long length;
        public final Date lastModified;

        StoredObject(String bucket, String key, File file, String etag, String contentType, long length) {
            this.bucket = bucket;
            this.key = key;
            this.file = file;
            this.etag = etag;
            this.contentType = contentType;
            this.length = length;
            this.lastModified = new Date();
        }
    }

    private final File folder;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public ObjectStore() throws IOException {
        folder = Files.createTempDirectory("local-object-store").toFile();
        folder.deleteOnExit();
    }

    public File getFolder() {
        return folder;
    }

    /** The object at bucket/key, or null. */
    public StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** The bytes of bucket/key, or null. */
    public byte[] read(String bucket, String key) throws IOException {
        StoredObject object = get(bucket, key);
        return object == null ? null : Files.readAllBytes(object.file.toPath());
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String method = exchange.getRequestMethod();
            if (bucket.isEmpty()) {
                error(exchange, 400, "InvalidBucketName", "No bucket in the path", path);
                return;
            }
            if (key.isEmpty()) {
                // Bucket-level calls: the bucket "exists" for HEAD/GET (location, listing not used).
                if ("HEAD".equals(method) || "GET".equals(method)) {
                    LocalServer.sendText(exchange, 200, "application/xml",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LocationConstraint "
                                    + "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></LocationConstraint>");
                } else {
                    error(exchange, 405, "MethodNotAllowed", "Only object calls are served", bucket);
                }
                return;
            }
            switch (method) {
                case "PUT":
                    put(exchange, bucket, key);
                    break;
                case "GET":
                case "HEAD":
                    get(exchange, bucket, key);
                    break;
                case "DELETE":
                    StoredObject removed = objects.remove(bucket + "/" + key);
                    if (removed != null) {
                        removed.file.delete();
                    }
                    LocalServer.send(exchange, 204, null, null);
                    break;
                default:
                    error(exchange, 405, "MethodNotAllowed", "Method not allowed", key);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "InternalError", String.valueOf(e), "");
        }
    }

    private void put(HttpExchange exchange, String bucket, String key) throws IOException {
        byte[] body = LocalServer.readBody(exchange);
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            body = decodeAwsChunked(body);
            if (body == null) {
                error(exchange, 400, "IncompleteBody", "Malformed aws-chunked body", key);
                return;
            }
        }
        String decodedLength = exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length");
        if (decodedLength != null && Long.parseLong(decodedLength.trim()) != body.length) {
            error(exchange, 400, "IncompleteBody", "Body shorter than x-amz-decoded-content-length", key);
            return;
        }
        byte[] md5 = md5(body);
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (contentMd5 != null && !contentMd5.trim().equals(Base64.getEncoder().encodeToString(md5))) {
            error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.", key);
            return;
        }
        File file = new File(folder, UUID.randomUUID().toString());
        Files.write(file.toPath(), body);
        file.deleteOnExit();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        StoredObject object = new StoredObject(bucket, key, file, hex(md5),
                contentType == null ? "application/octet-stream" : contentType, body.length);
        StoredObject old = objects.put(bucket + "/" + key, object);
        if (old != null) {
            old.file.delete();
        }
        LocalServer.exactHeader(exchange, "ETag", "\"" + object.etag + "\"");
        LocalServer.exactHeader(exchange, "x-amz-request-id", UUID.randomUUID().toString());
        LocalServer.send(exchange, 200, null, null);
    }

    private void get(HttpExchange exchange, String bucket, String key) throws IOException {
        StoredObject object = get(bucket, key);
        if (object == null) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
            return;
        }
        LocalServer.exactHeader(exchange, "ETag", "\"" + object.etag + "\"");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        LocalServer.exactHeader(exchange, "Last-Modified", http.format(object.lastModified));
        exchange.getResponseHeaders().set("Content-Type", object.contentType);
        LocalServer.exactHeader(exchange, "Content-Length", String.valueOf(object.length));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            LocalServer.sendHeaders(exchange, 200, -1);
            exchange.close();
            return;
        }
        LocalServer.send(exchange, 200, object.contentType, Files.readAllBytes(object.file.toPath()));
    }

    /**
     * aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk.
     * Answers null when the body does not follow that form.
     */
    static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOfCrLf(body, pos);
            if (lineEnd < 0) {
                return null;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            pos = lineEnd + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (pos + size > body.length) {
                return null;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return null;
    }

    private static int indexOfCrLf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String resource)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + AwsStandIns.xml(message) + "</Message><Resource>" + AwsStandIns.xml(resource)
                + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
        LocalServer.sendText(exchange, status, "application/xml", xml);
    }
}
