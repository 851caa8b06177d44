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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal HTTP/1.1 listener (on a plain socket: the SDK reads the response header "ETag" by its
 * exact name, which com.sun.net.httpserver would send as "Etag"). Takes the request as AWS SDK
 * 2.2.22 sends it: PUT {path of the base URL}/{bucket}/{key}, an AWS4 Authorization naming the
 * access key, Expect: 100-continue and an aws-chunked body. Checks the access key against the
 * bucket and the Content-MD5, and answers with ETag = hex MD5.
 */
class ObjectStore {

    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/,\\s]+)/");

    private final StubApiServer api;
    private final String pathPrefix;
    private final ServerSocket serverSocket;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

    ObjectStore(StubApiServer api, URI baseUrl, ExecutorService executor) throws IOException {
        this.api = api;
        this.pathPrefix = baseUrl.getPath();
        this.serverSocket = new ServerSocket(baseUrl.getPort(), 50, InetAddress.getByName(baseUrl.getHost()));
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Answers the requests of one kept-alive connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    StubApiServer.write(out, "HTTP/1.1 100 Continue\r\n\r\n");
                    out.flush();
                }
                String length = headers.get("content-length");
                // A missing Content-Length is read as an empty body here; S3 refuses such a PUT
                // with 411 MissingContentLength.
                byte[] body = readFully(in, length == null ? 0 : Integer.parseInt(length.trim()));
                String[] response = handle(requestLine.split(" "), headers, body);
                byte[] responseBody = response[2].getBytes(StandardCharsets.UTF_8);
                StubApiServer.write(out, "HTTP/1.1 " + response[0] + "\r\n" + response[1]
                        + "Content-Length: " + responseBody.length + "\r\n\r\n");
                out.write(responseBody);
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    /** [status line, extra headers, body]. */
    private String[] handle(String[] request, Map<String, String> headers, byte[] body) {
        String path = request[1].split("\\?")[0];
        if (!request[0].equals("PUT") || !path.startsWith(pathPrefix + "/")) {
            return error("405 Method Not Allowed", "MethodNotAllowed", "Only PUT of {bucket}/{key} is taken");
        }
        String[] bucketAndKey = path.substring(pathPrefix.length() + 1).split("/", 2);
        if (bucketAndKey.length < 2 || bucketAndKey[1].isEmpty()) {
            return error("400 Bad Request", "InvalidRequest", "No object key");
        }
        // Only the access key id is read from the AWS4 Authorization header; the signature is not
        // checked, unlike S3, which answers 403 SignatureDoesNotMatch.
        Matcher accessKey = ACCESS_KEY.matcher(headers.getOrDefault("authorization", ""));
        // An unknown bucket also gets this 403 here, where S3 answers 404 NoSuchBucket to a valid
        // access key.
        if (!accessKey.find() || !api.mayUpload(bucketAndKey[0], accessKey.group(1))) {
            return error("403 Forbidden", "InvalidAccessKeyId", "The access key is not allowed for this bucket");
        }
        byte[] data = decodeAwsChunked(body);
        if (data == null) {
            return error("400 Bad Request", "IncompleteBody", "The aws-chunked body is malformed");
        }
        String md5 = StubApiServer.md5Hex(data);
        String contentMd5 = headers.get("content-md5");
        if (contentMd5 != null && !StubApiServer.hex(Base64.getDecoder().decode(contentMd5)).equals(md5)) {
            return error("400 Bad Request", "BadDigest", "The Content-MD5 does not match the body");
        }
        objects.put(bucketAndKey[0] + "/" + bucketAndKey[1], data);
        return new String[] { "200 OK", "ETag: \"" + md5 + "\"\r\n", "" };
    }

    private static String[] error(String status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
        return new String[] { status, "Content-Type: application/xml\r\n", xml };
    }

    /** "hex-size;chunk-signature=...\r\n" data "\r\n" ... "0;chunk-signature=...\r\n\r\n"; null when malformed. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int end = pos;
            while (end + 1 < body.length && !(body[end] == '\r' && body[end + 1] == '\n')) {
                end++;
            }
            if (end + 1 >= body.length) {
                return null;
            }
            String header = new String(body, pos, end - pos, StandardCharsets.ISO_8859_1);
            int size;
            try {
                // The chunk-signature after the semicolon is dropped unchecked; S3 verifies each
                // chunk's signature against the seed signature.
                size = Integer.parseInt(header.split(";")[0].trim(), 16);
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
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = in.readNBytes(length);
        if (data.length < length) {
            throw new IOException("truncated body");
        }
        return data;
    }

    /** A line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1.name());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
