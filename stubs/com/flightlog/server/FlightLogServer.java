// Replacement flight-log cloud service (127.0.0.1 only): tests a user token and takes multipart log uploads into a folder.
package com.flightlog.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * GET or POST /auth-api?usertoken=T answers "OK" for a known token, else 403.
 * POST /upload-api takes multipart/form-data with a "usertoken" field and "file" / "file[]" parts;
 * .gz parts are unpacked into the folder, other parts stored as they are. The reply has one line
 * "n,code,filename[,detail]" a part (code 0 stored) and a last line SUCCESS, PARTIAL or ERROR.
 */
public class FlightLogServer {
    private final Set<String> tokens;
    private final File folder;
    private HttpServer server;

    public FlightLogServer(File folder, String... tokens) {
        this.folder = folder;
        this.tokens = new HashSet<>(Arrays.asList(tokens));
    }

    /** Arguments: port, folder for the uploads, then the valid tokens. */
    public static void main(String[] args) throws IOException {
        int port = new FlightLogServer(new File(args[1]), Arrays.copyOfRange(args, 2, args.length)).start(Integer.parseInt(args[0]));
        System.out.println("flight-log service on http://127.0.0.1:" + port);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth-api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String token = query != null && query.startsWith("usertoken=") ? query.substring(10) : "";
                readAll(exchange.getRequestBody());
                boolean valid = tokens.contains(token);
                answer(exchange, valid ? 200 : 403, valid ? "OK" : "INVALID TOKEN");
            }
        });
        server.createContext("/upload-api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            answer(exchange, 400, "ERROR");
            return;
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile(" name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("filename=\"([^\"]*)\"");

        String token = null;
        StringBuilder reply = new StringBuilder();
        int count = 0, stored = 0;
        int pos = indexOf(body, delimiter, 0);
        pos = pos < 0 ? body.length : pos + delimiter.length;
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headerEnd < 0 ? -1 : indexOf(body, separator, headerEnd + 4);
            if (next < 0)
                break;
            String headers = new String(body, pos + 2, headerEnd - pos - 2, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next);
            pos = next + separator.length;

            Matcher name = namePattern.matcher(headers);
            Matcher file = filePattern.matcher(headers);
            if (!file.find()) {
                if (name.find() && name.group(1).equals("usertoken"))
                    token = new String(data, StandardCharsets.UTF_8);
                continue;
            }
            String fileName = new File(file.group(1)).getName();
            count++;
            if (token == null || !tokens.contains(token)) {
                reply.append(count).append(",2,").append(fileName).append(",invalid token\n");
                continue;
            }
            try {
                String target = fileName;
                if (fileName.endsWith(".gz")) {
                    data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
                    target = fileName.substring(0, fileName.length() - 3);
                }
                try (FileOutputStream out = new FileOutputStream(new File(folder, target))) {
                    out.write(data);
                }
                reply.append(count).append(",0,").append(fileName).append('\n');
                stored++;
            } catch (IOException e) {
                reply.append(count).append(",3,").append(fileName).append(",unreadable file\n");
            }
        }
        reply.append(count > 0 && stored == count ? "SUCCESS" : stored > 0 ? "PARTIAL" : "ERROR");
        answer(exchange, 200, reply.toString());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
