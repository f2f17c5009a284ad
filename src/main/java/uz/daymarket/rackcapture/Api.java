/*
 * Sends JSON requests and JPEG uploads to an HTTPS server, and downloads photos back with checksum
 * verification. call and upload turn their input into bytes and hand them to send. send opens the
 * connection, attaches the bearer token and a fresh X-Request-ID, caps the response at
 * JSON_LIMIT_BYTES and turns any non-2xx status into a Failure. download uses the same connection
 * setup but streams the body into a .part file and moves it into place only after its SHA-256
 * matches. Timing for each request goes to Performance.record, except calls to /v1/performance.
 */
package uz.daymarket.rackcapture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 45_000;
    private static final int JSON_LIMIT_BYTES = 2_000_000;

    /**
     * Thrown by send for any non-2xx status, including 3xx because redirects are not followed;
     * code holds that status, while network and parsing problems surface as other exceptions.
     */
    static class Failure extends IOException {
        final int code;
        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static JSONObject call(JSONObject base, String method, String path, JSONObject body)
            throws Exception {
        // A null body becomes an empty array, which send still writes with a zero Content-Length
        // for any method other than GET.
        byte[] data = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        return send(base, method, path, data, "application/json", null);
    }

    static JSONObject upload(JSONObject base, String path, File file) throws Exception {
        long started = Performance.now();
        byte[] data = Files.readAllBytes(file.toPath());
        // The hash is read from the file again rather than computed from data, and it is sent as
        // the X-Content-SHA256 header alongside the bytes.
        String expectedSha = sha(file);
        Performance.record("android_local", "upload.read_hash", started);
        return send(base, "PUT", path, data, "image/jpeg", expectedSha);
    }

    static JSONObject captureMetadata(JSONObject request) throws Exception {
        // Strip local-only fields before contacting the server; of the photos only
        // their quality entries are sent.
        JSONObject wire = new JSONObject(request.toString());
        // wire is parsed from the request's text, so removing keys below leaves the caller's
        // object unchanged; getJSONArray throws if photos is absent or not an array.
        JSONArray photos = wire.getJSONArray("photos");
        JSONArray quality = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            // Quality entries keep the same order as the photos they come from.
            quality.put(photos.getJSONObject(i).optJSONObject("quality"));
        }
        wire.remove("photos");
        wire.remove("pair_check_key");
        wire.remove("server_quality");
        wire.remove("variant_locked");
        wire.remove("upload_blocked");
        wire.remove("auto_submit");
        wire.remove("performance_queued_at");
        wire.put("quality", quality);
        return wire;
    }

    static void download(JSONObject base, String path, File target, String expectedSha)
            throws Exception {
        String server = base.optString("server", "https://api.example")
                .replaceAll("/+$", "");
        if (!server.startsWith("https://")) throw new IOException("Нужен https://");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server + path).openConnection();
        long started = Performance.now();
        // -1 stays in the performance record when no status was received.
        int code = -1;
        String requestId = UUID.randomUUID().toString();
        connection.setRequestProperty("X-Request-ID", requestId);
        // Bytes land in target.part first, and only a verified rename reaches target, so an
        // interrupted or rejected download leaves target as it was.
        File temp = new File(target + ".part");
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization",
                    "Bearer " + base.getString("token"));
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Не удалось загрузить прежний снимок");
            }
            // 18 * 1024 * 1024 = 18,874,368 bytes; the stream is abandoned as soon as the running
            // total passes it.
            final int maxPhotoUploadBytes = 18 * 1024 * 1024;
            target.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before writing, so the .part file never holds more than
                    // the limit.
                    if (total > maxPhotoUploadBytes) {
                        throw new IOException("Слишком большое фото");
                    }
                    output.write(buffer, 0, read);
                }
                // Forces the written bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            // sha returns lowercase hex, so expectedSha must be in the same form to match.
            if (!sha(temp).equals(expectedSha)) {
                throw new IOException("Контрольная сумма снимка не совпала");
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Не удалось сохранить снимок");
            }
        } finally {
            connection.disconnect();
            // After a successful rename the .part file no longer exists; on any failure this
            // removes the partial or mismatched copy.
            temp.delete();
            Performance.record("android_http", "GET " + Performance.route(path), started, code,
                    requestId);
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters,
     * two per digest byte.
     */
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff.
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }

    static JSONObject send(JSONObject base, String method, String path, byte[] body,
                                   String contentType, String expectedSha) throws Exception {
        String server = base.optString("server", "https://api.example");
        server = server.replaceAll("/+$", "");
        if (!server.startsWith("https://")) {
            throw new IOException("Нужен адрес сервера https://");
        }
        long started = Performance.now();
        String requestId = UUID.randomUUID().toString();
        int code = -1;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setRequestProperty("X-Request-ID", requestId);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", contentType);
            // A missing or empty token sends the request without an Authorization header.
            if (!base.optString("token").isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + base.getString("token"));
            }
            if (expectedSha != null) {
                connection.setRequestProperty("X-Content-SHA256", expectedSha);
            }
            // GET sends no body; other methods stream exactly body.length bytes with a fixed
            // Content-Length.
            if (!method.equals("GET")) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            code = connection.getResponseCode();
            // getInputStream throws for error statuses, so those bodies come from getErrorStream,
            // which may be null.
            InputStream input = code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String text = "";
            if (input != null) {
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // The size is checked after each chunk, so up to one 8 KiB buffer past the
                        // 2,000,000-byte limit is read before aborting.
                        if (output.size() > JSON_LIMIT_BYTES) {
                            throw new IOException("Слишком большой ответ сервера");
                        }
                    }
                    text = output.toString("UTF-8");
                } finally {
                    input.close();
                }
            }
            if (code >= 200 && code < 300) {
                // An empty 2xx body, as with a 204, yields an empty object.
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            String message = "Ошибка сервера " + code;
            // The JSON detail field becomes the message only when it is a string; non-JSON bodies
            // or other detail types keep the default text.
            try {
                Object detail = new JSONObject(text).opt("detail");
                if (detail instanceof String) message = (String) detail;
            } catch (Exception ignored) {
            }
            throw new Failure(code, message);
        } catch (Exception error) {
            // Only server failures keep the status code in the performance record.
            if (!(error instanceof Failure)) {
                code = -1;
            }
            throw error;
        } finally {
            connection.disconnect();
            // Calls to /v1/performance are left out of the performance record.
            if (!path.equals("/v1/performance")) {
                Performance.record("android_http", method + " " + Performance.route(path), started,
                        code, requestId);
            }
        }
    }
}
