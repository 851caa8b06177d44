// Stand-in for the print service's external upload target (an S3-style object store), part of the
// stand-in API server: takes the object PUT that the AWS SDK's TransferManager sends and keeps the
// objects for POST /document with s3_filename.
package com.pelrinex.stubs.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal HTTP/1.1 listener (written on a plain socket: the SDK reads the response header
 * "ETag" by its exact name, which com.sun.net.httpserver would send as "Etag"). Accepts
 * PUT {path of the base URL}/{bucket}/{key} (path style) or PUT /{key} with Host
 * {bucket}.{host} (virtual-host style), Expect: 100-continue, and aws-chunked bodies; checks the
 * access key against the bucket and the Content-MD5, and answers with ETag = hex MD5.
 */
class ObjectStore {

    private final StubApiServer api;
    private final String host;
    private final String pathPrefix;
    private final ServerSocket serverSocket;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    ObjectStore(StubApiServer api, URI baseUrl, ExecutorService executor) throws IOException {
        this.api = api;
        this.host = baseUrl.getHost().toLowerCase(Locale.ROOT);
        String path = baseUrl.getPath() == null ? "" : baseUrl.getPath();
        this.pathPrefix = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName(baseUrl.getHost()),
                baseUrl.getPort() == -1 ? 80 : baseUrl.getPort()));
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (Exception e) {
                    // closed
                }
            }
        });
    }

    byte[] get(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 3) {
                    return;
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    StubApiServer.write(out, "HTTP/1.1 100 Continue\r\n\r\n");
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                respond(out, handle(parts[0], parts[1], headers, body));
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("connection")) || parts[2].equals("HTTP/1.0")) {
                    return;
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    /** [status line, extra headers, body]. */
    private String[] handle(String method, String target, Map<String, String> headers, byte[] body) {
        String path = target;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        String hostHeader = headers.getOrDefault("host", "").toLowerCase(Locale.ROOT);
        String hostName = hostHeader.contains(":") ? hostHeader.substring(0, hostHeader.lastIndexOf(':')) : hostHeader;

        String bucket;
        String key;
        if (hostName.endsWith("." + host)) {
            bucket = hostName.substring(0, hostName.length() - host.length() - 1);
            String rest = path.startsWith(pathPrefix + "/") ? path.substring(pathPrefix.length()) : path;
            key = rest.startsWith("/") ? rest.substring(1) : rest;
        } else {
            if (!path.startsWith(pathPrefix + "/")) {
                return error("404 Not Found", "NoSuchBucket", "No bucket in " + path);
            }
            String rest = path.substring(pathPrefix.length() + 1);
            int slash = rest.indexOf('/');
            bucket = slash < 0 ? rest : rest.substring(0, slash);
            key = slash < 0 ? "" : rest.substring(slash + 1);
        }
        bucket = decode(bucket);
        key = decode(key);

        if (!method.equals("PUT")) {
            return error("405 Method Not Allowed", "MethodNotAllowed", "Only PUT is supported");
        }
        if (!api.isBucket(bucket)) {
            return error("404 Not Found", "NoSuchBucket", "The bucket " + bucket + " does not exist");
        }
        if (key.isEmpty()) {
            return error("400 Bad Request", "InvalidRequest", "No object key");
        }
        String accessKey = accessKey(headers.get("authorization"));
        if (accessKey == null || !api.mayUpload(bucket, accessKey)) {
            return error("403 Forbidden", "InvalidAccessKeyId", "The access key is not allowed for this bucket");
        }

        byte[] data = body;
        String contentSha = headers.get("x-amz-content-sha256");
        String encoding = headers.get("content-encoding");
        if ((contentSha != null && contentSha.startsWith("STREAMING-"))
                || (encoding != null && encoding.contains("aws-chunked"))) {
            data = decodeAwsChunked(body);
            if (data == null) {
                return error("400 Bad Request", "IncompleteBody", "The aws-chunked body is malformed");
            }
        }
        String decodedLength = headers.get("x-amz-decoded-content-length");
        if (decodedLength != null && Long.parseLong(decodedLength.trim()) != data.length) {
            return error("400 Bad Request", "IncompleteBody", "The body is not x-amz-decoded-content-length long");
        }
        String md5 = StubApiServer.md5Hex(data);
        String contentMd5 = headers.get("content-md5");
        if (contentMd5 != null && !StubApiServer.hex(Base64.getDecoder().decode(contentMd5.trim())).equals(md5)) {
            return error("400 Bad Request", "BadDigest", "The Content-MD5 does not match the body");
        }
        objects.put(bucket + "/" + key, data);
        return new String[] { "200 OK", "ETag: \"" + md5 + "\"\r\nx-amz-request-id: " + UUID.randomUUID() + "\r\n", "" };
    }

    private static String[] error(String status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
        return new String[] { status, "Content-Type: application/xml\r\n", xml };
    }

    private static void respond(OutputStream out, String[] response) throws IOException {
        byte[] body = response[2].getBytes(StandardCharsets.UTF_8);
        StubApiServer.write(out, "HTTP/1.1 " + response[0] + "\r\n" + response[1]
                + "Content-Length: " + body.length + "\r\n\r\n");
        out.write(body);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The access key id of an AWS4 ("Credential=KEY/...") or AWS2 ("AWS KEY:sig") Authorization. */
    private static String accessKey(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher v4 = Pattern.compile("Credential=([^/,\\s]+)/").matcher(authorization);
        if (v4.find()) {
            return v4.group(1);
        }
        Matcher v2 = Pattern.compile("^AWS ([^:\\s]+):").matcher(authorization);
        return v2.find() ? v2.group(1) : null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String transfer = headers.get("transfer-encoding");
        if (transfer != null && transfer.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunked body");
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers ignored
                    }
                    return out.toByteArray();
                }
                out.write(readFully(in, size));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : readFully(in, Integer.parseInt(length.trim()));
    }

    /** "hex-size;chunk-signature=...\r\n" data "\r\n" ... "0;chunk-signature=...\r\n\r\n". */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int end = indexOfCrlf(body, pos);
            if (end < 0) {
                return null;
            }
            String header = new String(body, pos, end - pos, StandardCharsets.ISO_8859_1);
            int semi = header.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            pos = end + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (pos + size + 2 > body.length) {
                return null;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return null;
    }

    private static int indexOfCrlf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("truncated body");
            }
            read += n;
        }
        return data;
    }

    /** A line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] b = line.toByteArray();
                int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
                return new String(b, 0, len, StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
