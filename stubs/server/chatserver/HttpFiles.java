// Stand-in for the chat server's web side (http://chat-host.example/): the multipart upload at
// /upload_controller.php, the uploaded files, and the static files of stubs/server/www (stickers,
// license.html, index page). The www directory is the system property chatserver.www, else
// stubs/server/www under the working directory.
package chatserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

/**
 * A JDK HttpServer on the loopback port, run by a cached pool of daemon threads, routes every path
 * to handle, which sends POST /upload_controller.php to upload and anything else to serve. upload
 * splits the multipart body with parse and indexOf, writes the "file" part under dataDir/uploads,
 * and answers with a relative url that serve later resolves under /uploads/. All other paths are
 * looked up in the www directory. upload is synchronized, so concurrent uploads take turns on the
 * nextUpload counter and their file writes.
 */
final class HttpFiles {
    /**
     * Matches name="..." only at the header's start or after a semicolon. Example: in form-data;
     * name="file"; filename="a.jpg" it finds file, not the name= inside filename=.
     */
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * Resolved once per instance; a relative path is taken from the process's working directory.
     */
    private final File www = new File(System.getProperty("chatserver.www", "stubs/server/www"));
    private final File uploads;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> ChatServer.thread("chatserver-http", r));
    /**
     * Source of generated ids f1, f2, and so on for uploads that send no file_id part.
     */
    private long nextUpload = 1;

    HttpFiles(int port, File dataDir) throws IOException {
        uploads = new File(dataDir, "uploads");
        // Creates the folder if absent; an existing folder is kept with its files.
        uploads.mkdirs();
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        // Closing the exchange in try-with-resources ends the response even when a branch returns
        // early or throws.
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/upload_controller.php") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else {
                serve(ex, path);
            }
        } catch (JSONException e) {
            // Building the JSON reply may throw JSONException; it is wrapped because the handler
            // may throw only IOException.
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex, String path) throws IOException {
        // Examples: / gives www/index.html; /uploads/f1_a.jpg drops its 9-character prefix and
        // gives uploads/f1_a.jpg; /stickers/1.png gives www/stickers/1.png.
        File f = path.equals("/") ? new File(www, "index.html")
                : path.startsWith("/uploads/") ? new File(uploads, path.substring(9)) : new File(www, path);
        // Any path containing .. or naming something that is not a regular file (missing, or a
        // directory) gets 404 with no body.
        if (path.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        // The type is guessed from the file extension alone; an unknown extension falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        // The file size is known up front, so the response is sent with a fixed length.
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
    }

    /** Saves the multipart part "file" as uploads/<file_id>_<filename> and answers its relative url. */
    private synchronized void upload(HttpExchange ex) throws IOException, JSONException {
        // parts maps each field name to its raw bytes; names keeps the filename for fields that
        // sent one.
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int at = ct == null ? -1 : ct.indexOf("boundary=");
        if (at >= 0) {
            // Example: multipart/form-data; boundary="xyz"; charset=utf-8 gives xyz: the text
            // after boundary=, cut at the first semicolon, with quotes removed.
            String boundary = ct.substring(at + 9).split(";")[0].replace("\"", "").trim();
            parse(ex.getRequestBody().readAllBytes(), boundary, parts, names);
        }
        // With no boundary or no part named file, url stays null and the reply is r 1, still with
        // status 200.
        String url = null;
        if (parts.containsKey("file")) {
            // A sent file_id is used as given, then cleaned by safe like the filename.
            String id = parts.containsKey("file_id") ? new String(parts.get("file_id"), StandardCharsets.UTF_8)
                    : "f" + nextUpload++;
            // Example: file_id 42 and filename my photo.jpg give 42_my_photo.jpg; a later upload
            // with the same id and filename overwrites that file.
            String name = safe(id) + "_" + safe(names.getOrDefault("file", "file"));
            Files.write(new File(uploads, name).toPath(), parts.get("file"));
            url = "uploads/" + name;
        }
        // Example reply: {"r":0,"url":"uploads/42_my_photo.jpg"}, a url relative to the site root
        // that serve maps back into the uploads folder.
        byte[] body = (url == null ? Services.obj("r", 1) : Services.obj("r", 0, "url", url)).toString()
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String safe(String s) {
        // Trims, then turns every character other than ASCII letters, digits, dot, underscore and
        // hyphen into an underscore, so no slash or space is left in a stored name.
        return s.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void parse(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> names) {
        // Prepending CRLF lets the first boundary, which opens the body with no CRLF before it,
        // match the same \r\n--boundary delimiter as all later ones.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        // ISO-8859-1 encodes each character as exactly one byte, so the pattern lines up with the
        // raw body.
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(data, delim, 0);
        while (start >= 0) {
            int from = start + delim.length;
            int next = indexOf(data, delim, from);
            // The closing delimiter --boundary-- has no delimiter after it, so next is -1 there
            // and the loop ends; the header end is only searched when a next delimiter exists.
            int headEnd = next < 0 ? -1 : indexOf(data, blank, from);
            // A part with no blank line before the next delimiter also stops parsing; parts
            // collected so far are kept.
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(data, from, headEnd - from, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (name.find()) {
                // The body runs from after the blank line up to the next delimiter; the CRLF ahead
                // of it belongs to the delimiter, so it is not in the data. A repeated field name
                // keeps its last value.
                parts.put(name.group(1), Arrays.copyOfRange(data, headEnd + 4, next));
                if (file.find()) {
                    names.put(name.group(1), file.group(1));
                }
            }
            start = next;
        }
    }

    /**
     * Plain byte-by-byte search for the first match at or after from; gives -1 when there is none,
     * including when the pattern is longer than what remains.
     */
    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
