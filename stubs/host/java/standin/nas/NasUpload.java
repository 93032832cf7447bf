/*
 * Upload part of the NAS stand-in (standin.nas.NasStandIn); it replaces the file-upload page of a
 * NAS's firmware. POST /file_upload?session=S[&upload=bof|eof] with a multipart/form-data body:
 * the file of the field "upfile" is stored under its own name in the folder the box's settings
 * name (upload.folder; a relative folder lies under the build directory) and the box answers 200.
 * The box's disk has room for upload.freeBytes more bytes (no limit when the key is empty): a file
 * that doesn't fit is not stored and gets 507 Insufficient Storage. A request without an upfile
 * part gets 400. The box reads a request's body at upload.bytesPerSecond at most, as over a slow link
 * (no limit when the key is empty). Each request is kept (session, mark, file name, status) for
 * the tests to read.
 */
package standin.nas;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NasUpload {
    private static final Map<NasStandIn, NasUpload> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());

    /** One request the box took: its session, its mark (bof, eof or null), the file's name and the answer. */
    public static final class Request {
        public final String session;
        public final String mark;
        public final String fileName;
        public final int status;

        Request(String session, String mark, String fileName, int status) {
            this.session = session;
            this.mark = mark;
            this.fileName = fileName;
            this.status = status;
        }
    }

    private final File folder;
    private long freeBytes;
    private final long bytesPerSecond;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private NasUpload(NasStandIn box) {
        File named = new File(box.get("upload.folder"));
        folder = named.isAbsolute() ? named : new File(System.getProperty("build.dir", "target"), named.getPath());
        String free = box.get("upload.freeBytes");
        freeBytes = free == null || free.isEmpty() ? Long.MAX_VALUE : Long.parseLong(free);
        String rate = box.get("upload.bytesPerSecond");
        bytesPerSecond = rate == null || rate.isEmpty() ? 0 : Long.parseLong(rate);
    }

    public static void install(NasStandIn box) {
        NasUpload upload = new NasUpload(box);
        INSTALLED.put(box, upload);
        box.handle("/file_upload", upload::serve);
    }

    /** The requests the box has taken so far, in order. */
    public static List<Request> requests(NasStandIn box) {
        NasUpload upload = INSTALLED.get(box);
        synchronized (upload.requests) {
            return new ArrayList<>(upload.requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
        }
        byte[] body = read(exchange.getRequestBody());
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        String fileName = null;
        byte[] content = null;
        if (boundary.find()) {
            byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            // Each part runs from the end of a delimiter line to the CRLF before the next delimiter.
            for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start + delimiter.length);
                if (headersEnd < 0 || next < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find() && name.group(1).equals("upfile") && file.find()) {
                    fileName = new File(file.group(1)).getName();
                    content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                }
                start = next;
            }
        }
        int status;
        // Requests are read side by side; the disk takes them one at a time.
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod()) || content == null || fileName.isEmpty()) {
                status = 400;
            } else if (content.length > freeBytes) {
                status = 507;
            } else {
                folder.mkdirs();
                Files.write(new File(folder, fileName).toPath(), content);
                freeBytes -= content.length;
                status = 200;
            }
            requests.add(new Request(query.get("session"), query.get("upload"), fileName, status));
        }
        NasStandIn.respond(exchange, status, "text/plain; charset=utf-8", status == 200 ? "OK" : "");
    }

    /** The whole body, read no faster than bytesPerSecond when that is set. */
    private byte[] read(InputStream in) throws IOException {
        if (bytesPerSecond <= 0) {
            return NasStandIn.readAll(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long start = System.nanoTime();
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            try {
                TimeUnit.NANOSECONDS.sleep(start + out.size() * 1_000_000_000L / bytesPerSecond - System.nanoTime());
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
