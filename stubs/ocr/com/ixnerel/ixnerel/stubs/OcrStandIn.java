package com.ixnerel.ixnerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the OCR service that the camera tab posts its photo to. It takes the app's request,
 * {"url": "data:image/jpeg;base64,<URL-safe Base64>"}, decodes the image, has Debian's tesseract
 * read it, and answers on one line {"latex": <text read>, "latex_confidence": <mean confidence>}.
 * Start it with: java stubs/ocr/com/ixnerel/ixnerel/stubs/OcrStandIn.java [port]
 */
public class OcrStandIn {

    private static final Pattern dataUrl = Pattern.compile("\"url\"\\s*:\\s*\"data:image/[a-z]+;base64,([A-Za-z0-9_=-]*)\"");

    public static void main (String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("OCR stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Serves on 127.0.0.1 at the port (0: any free one) until the server is stopped.
     */
    public static HttpServer start (int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OcrStandIn::handle);
        server.start();
        return server;
    }

    private static void handle (HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Matcher m = dataUrl.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) {
                reply = read(Base64.getUrlDecoder().decode(m.group(1)));
            } else {
                status = 400;
                reply = "{\"error\": \"expected {\\\"url\\\": \\\"data:image/...;base64,...\\\"}\"}";
            }
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            status = 500;
            reply = "{\"error\": " + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs tesseract over the image and joins the words it read, line by line, with their mean
     * confidence.
     */
    static String read (byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(file.toPath(), image);
            Process p = new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "6", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("tesseract failed with exit code " + p.exitValue());
            }
            StringBuilder text = new StringBuilder();
            String line = null;
            double confidence = 0;
            int words = 0;
            // Columns: level page block par line word left top width height conf text
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t");
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) {
                    continue;
                }
                String thisLine = c[2] + "." + c[3] + "." + c[4];
                if (line != null) {
                    text.append(thisLine.equals(line) ? " " : "\n");
                }
                line = thisLine;
                text.append(c[11].trim());
                confidence += Double.parseDouble(c[10]);
                words++;
            }
            double mean = words == 0 ? 0 : Math.round(confidence / words * 100) / 100.0;
            return "{\"latex\": " + quote(text.toString()) + ", \"latex_confidence\": " + mean + "}";
        } finally {
            file.delete();
        }
    }

    private static String quote (String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

}
