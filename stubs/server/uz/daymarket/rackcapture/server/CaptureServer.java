// Stand-in for the capture server used in tests and the start; not the real server.
package uz.daymarket.rackcapture.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS capture API kept on disk: state.json (written atomically), release.json and
 * captures/{id}/ in the data directory. Every handler runs under one lock.
 */
public final class CaptureServer {
    private static final char[] PASSWORD = "rackstub".toCharArray();
    private static final int JSON_LIMIT = 2_000_000;
    private static final int PHOTO_LIMIT = 18 * 1024 * 1024;
    private static final Pattern SEGMENT = Pattern.compile("[0-9A-Za-z_-][0-9A-Za-z._-]{0,127}");
    private static final Pattern PHOTO_PATH = Pattern.compile("/v1/captures/[^/]+/photos/[^/]+");

    private final Object lock = new Object();
    private final Path dataDir;
    private final Map<String, Object> state;
    private final HttpsServer http;
    private final ExecutorService executor;

    /** An answer with a status and a Russian detail text; outside HTTP it is a plain argument error. */
    private static final class Fail extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private record Reply(int code, String type, byte[] body) {
    }

    private CaptureServer(Path dataDir, int port, Path seed, Path keyStore) throws Exception {
        if (port == 8940) throw new IllegalArgumentException("Port 8940 is reserved for plain HTTP releases");
        this.dataDir = dataDir;
        Files.createDirectories(dataDir.resolve("captures"));
        Path file = dataDir.resolve("state.json");
        if (Files.exists(file)) {
            state = map(Json.parse(Files.readString(file)));
        } else {
            Map<String, Object> seedData = map(Json.parse(Files.readString(seed)));
            state = obj("workers", seedData.get("workers"), "rows", seedData.get("rows"),
                    "tokens", new LinkedHashMap<>(), "batches", new ArrayList<>(),
                    "captures", new LinkedHashMap<>(), "sync_status", new ArrayList<>(),
                    "diagnostics", new ArrayList<>(), "performance", new ArrayList<>());
            save();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "capture-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CaptureServer start(Path dataDir, int port) throws Exception {
        return start(dataDir, port, Path.of(System.getProperty("rack.server.seed", "stubs/server/seed.json")), null);
    }

    private static CaptureServer start(Path dataDir, int port, Path seed, Path keyStore) throws Exception {
        Path keys = keyStore != null ? keyStore : seed.toAbsolutePath().getParent().resolve("server.p12");
        return new CaptureServer(dataDir, port, seed, keys);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "https://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Path dataDir() {
        return dataDir;
    }

    public String stateJson() {
        synchronized (lock) {
            return Json.write(state);
        }
    }

    /** Operator: drops the batch; its racks that are still reserved return to the pool. */
    public void takeBack(String batchId) {
        synchronized (lock) {
            Map<String, Object> batch = batch(batchId);
            if (batch == null || !"active".equals(batch.get("state"))) throw new Fail(404, "Задание не найдено");
            end(batch, "taken_back");
        }
    }

    /** Operator: offers a release through /v1/app-update; a blank text withdraws the offer. */
    public void offerRelease(String json) {
        synchronized (lock) {
            try {
                Path file = dataDir.resolve("release.json");
                if (json == null || json.isBlank()) {
                    Files.deleteIfExists(file);
                } else {
                    writeAtomic(file, Json.write(object(json.getBytes(StandardCharsets.UTF_8)))
                            .getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Path data = null;
        Path seed = Path.of(System.getProperty("rack.server.seed", "stubs/server/seed.json"));
        Path keyStore = null;
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Usage: --port N --data DIR [--seed FILE] [--keystore FILE]");
        }
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Path.of(args[i + 1]);
                case "--seed" -> seed = Path.of(args[i + 1]);
                case "--keystore" -> keyStore = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (data == null) data = Files.createTempDirectory("rack-server");
        CaptureServer server = start(data, port, seed, keyStore);
        System.out.println(server.url());
        System.out.println("data: " + data.toAbsolutePath());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange, PHOTO_PATH.matcher(path).matches() ? PHOTO_LIMIT : JSON_LIMIT);
            synchronized (lock) {
                reply = route(exchange, path, exchange.getRequestMethod(), body);
            }
        } catch (Fail fail) {
            reply = json(fail.code, obj("detail", fail.getMessage()));
        } catch (Exception error) {
            error.printStackTrace();
            reply = json(500, obj("detail", "Ошибка сервера"));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        // Zero would mean chunked; -1 sends Content-Length: 0.
        exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body());
        }
    }

    private static byte[] read(HttpExchange exchange, int limit) throws IOException {
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        if (length != null && Long.parseLong(length.trim()) > limit) throw new Fail(413, "Слишком большой запрос");
        try (InputStream input = exchange.getRequestBody()) {
            byte[] data = input.readNBytes(limit + 1);
            if (data.length > limit) throw new Fail(413, "Слишком большой запрос");
            return data;
        }
    }

    private Reply route(HttpExchange exchange, String path, String method, byte[] body) throws Exception {
        String[] p;
        if (on(path, method, "POST", "/v1/login") != null) return login(object(body));
        if (on(path, method, "GET", "/v1/app-update") != null) return appUpdate();
        if ((p = on(path, method, "POST", "/operator/batches/*/take-back")) != null) {
            takeBack(p[0]);
            return ok(obj("ok", true));
        }
        if (on(path, method, "POST", "/operator/release") != null) {
            offerRelease(new String(body, StandardCharsets.UTF_8));
            return ok(obj("ok", true));
        }
        if (on(path, method, "GET", "/v1/rows") != null) return rows(auth(exchange));
        if ((p = on(path, method, "POST", "/v1/rows/*/batch")) != null) return takeRow(auth(exchange), p[0]);
        if (on(path, method, "GET", "/v1/batches/current") != null) {
            Map<String, Object> batch = active("worker_id", id(auth(exchange)));
            return ok(obj("batch", batch == null ? null : view(batch)));
        }
        if ((p = on(path, method, "POST", "/v1/batches/*/release")) != null) return release(auth(exchange), p[0]);
        if ((p = on(path, method, "PUT", "/v1/captures/*")) != null) return putCapture(auth(exchange), p[0], body);
        if ((p = on(path, method, "GET PUT", "/v1/captures/*/photos/*")) != null) {
            return method.equals("GET") ? getPhoto(auth(exchange), p[0], p[1])
                    : putPhoto(exchange, auth(exchange), p[0], p[1], body);
        }
        if ((p = on(path, method, "POST", "/v1/captures/*/complete")) != null) return complete(auth(exchange), p[0]);
        if ((p = on(path, method, "POST", "/v1/tasks/*/skip")) != null) return skip(auth(exchange), p[0], object(body));
        for (String report : new String[]{"sync-status", "diagnostics", "performance"}) {
            if (on(path, method, "POST", "/v1/" + report) != null) {
                return report(auth(exchange), report.replace('-', '_'), object(body));
            }
        }
        throw new Fail(404, "Не найдено");
    }

    /**
     * Returns the values of the "*" segments, or null when the path has another shape. A matching
     * path with a method outside the space-separated list answers 405.
     */
    private static String[] on(String path, String method, String methods, String pattern) {
        String[] have = path.split("/", -1);
        String[] want = pattern.split("/", -1);
        if (have.length != want.length) return null;
        List<String> values = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                if (!SEGMENT.matcher(have[i]).matches()) return null;
                values.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return null;
            }
        }
        if (!List.of(methods.split(" ")).contains(method)) throw new Fail(405, "Метод не поддерживается");
        return values.toArray(new String[0]);
    }

    private Map<String, Object> auth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Object entry = header != null && header.startsWith("Bearer ")
                ? map(state.get("tokens")).get(header.substring(7).trim()) : null;
        if (entry == null) throw new Fail(401, "Нужен повторный вход");
        Map<String, Object> worker = worker(map(entry).get("worker_id"));
        if (worker == null) throw new Fail(401, "Нужен повторный вход");
        return worker;
    }

    // ---- Calls ----

    private Reply login(Map<String, Object> body) {
        if (!(body.get("login") instanceof String login) || !(body.get("password") instanceof String password)
                || !(body.get("device") instanceof String device)) {
            throw new Fail(400, "Нужны логин, пароль и устройство");
        }
        for (Object item : list(state.get("workers"))) {
            Map<String, Object> worker = map(item);
            if (login.equals(worker.get("login")) && password.equals(worker.get("password"))) {
                String token = UUID.randomUUID().toString();
                map(state.get("tokens")).put(token, obj("worker_id", id(worker), "device", device, "issued_at", now()));
                save();
                return ok(obj("worker_id", id(worker), "name", worker.get("name"), "login", login, "token", token));
            }
        }
        throw new Fail(401, "Неверный логин или пароль");
    }

    private Reply rows(Map<String, Object> worker) {
        List<Object> rows = new ArrayList<>();
        for (Object item : list(state.get("rows"))) {
            Map<String, Object> row = map(item);
            List<Object> racks = list(row.get("racks"));
            long free = racks.stream().filter(rack -> !done((String) rack) && !reserved((String) rack)).count();
            Map<String, Object> entry = obj("row", row.get("row"), "racks", (long) racks.size(), "free", free);
            Map<String, Object> holder = active("row", row.get("row"));
            if (holder != null && !id(worker).equals(holder.get("worker_id"))) {
                entry.put("taken_by", worker(holder.get("worker_id")).get("name"));
            }
            rows.add(entry);
        }
        return ok(obj("rows", rows));
    }

    private Reply takeRow(Map<String, Object> worker, String rowName) {
        Map<String, Object> row = null;
        for (Object item : list(state.get("rows"))) if (rowName.equals(map(item).get("row"))) row = map(item);
        if (row == null) throw new Fail(404, "Ряд не найден");
        Map<String, Object> holder = active("row", rowName);
        if (holder != null && !id(worker).equals(holder.get("worker_id"))) {
            throw new Fail(409, "Ряд уже взял другой сотрудник");
        }
        if (holder != null) return ok(view(holder));
        if (active("worker_id", id(worker)) != null) throw new Fail(409, "Сначала завершите текущий ряд");
        List<Object> tasks = new ArrayList<>();
        for (Object rack : list(row.get("racks"))) {
            if (done((String) rack)) continue;
            tasks.add(obj("id", UUID.randomUUID().toString(), "rack", rack, "status", "reserved"));
        }
        Map<String, Object> batch = obj("id", UUID.randomUUID().toString(), "row", rowName, "worker_id", id(worker),
                "state", "active", "created_at", now(), "tasks", tasks);
        list(state.get("batches")).add(batch);
        save();
        return ok(view(batch));
    }

    private Reply release(Map<String, Object> worker, String batchId) {
        Map<String, Object> batch = batch(batchId);
        if (batch == null || !id(worker).equals(batch.get("worker_id")) || "taken_back".equals(batch.get("state"))) {
            throw new Fail(404, "Задание не найдено");
        }
        if ("active".equals(batch.get("state"))) end(batch, "released");
        return ok(obj("ok", true));
    }

    private Reply putCapture(Map<String, Object> worker, String captureId, byte[] raw) throws IOException {
        Map<String, Object> metadata = object(raw);
        Map<String, Object> captures = map(state.get("captures"));
        Map<String, Object> existing = map(captures.get(captureId));
        if (existing != null && !id(worker).equals(existing.get("worker_id"))) throw new Fail(404, "Не найдено");
        if (existing != null && "complete".equals(existing.get("status"))) {
            return ok(obj("id", captureId, "status", "complete"));
        }
        boolean experiment = "experiment".equals(metadata.get("capture_mode"));
        Object supersedes = metadata.get("supersedes");
        Object rack = metadata.get("rack");
        if (supersedes != null) {
            Map<String, Object> original = map(captures.get(String.valueOf(supersedes)));
            if (!(supersedes instanceof String) || original == null || !id(worker).equals(original.get("worker_id"))
                    || !"complete".equals(original.get("status"))) {
                throw new Fail(409, "Прежний снимок не найден");
            }
        } else if (!experiment) {
            Map<String, Object> task = ownTask(worker, metadata.get("task_id"));
            if (task == null) throw new Fail(409, "Стеллаж не закреплён за вами");
            rack = task.get("rack");
        }
        Map<String, Object> record = obj("id", captureId, "worker_id", id(worker), "task_id", metadata.get("task_id"),
                "batch_id", metadata.get("batch_id"), "rack", rack, "status", "uploading", "received_at", now());
        if (experiment) record.put("capture_mode", "experiment");
        if (supersedes != null) {
            record.put("supersedes", supersedes);
            record.put("changed_slots", metadata.get("changed_slots"));
        }
        Path dir = dataDir.resolve("captures").resolve(captureId);
        Files.createDirectories(dir);
        writeAtomic(dir.resolve("metadata.json"), raw);
        captures.put(captureId, record);
        save();
        return ok(obj("id", captureId, "status", "uploading"));
    }

    private Reply putPhoto(HttpExchange exchange, Map<String, Object> worker, String captureId, String slot,
                           byte[] body) throws Exception {
        Path file = photo(worker, captureId, slot);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("image/jpeg")) {
            throw new Fail(415, "Нужен снимок image/jpeg");
        }
        if (!sha256(body).equals(exchange.getRequestHeaders().getFirst("X-Content-SHA256"))) {
            throw new Fail(400, "Контрольная сумма не совпала");
        }
        writeAtomic(file, body);
        return ok(obj("ok", true, "sha256", sha256(Files.readAllBytes(file))));
    }

    private Reply getPhoto(Map<String, Object> worker, String captureId, String slot) throws IOException {
        Path file = photo(worker, captureId, slot);
        if (!Files.exists(file)) throw new Fail(404, "Не найдено");
        return new Reply(200, "image/jpeg", Files.readAllBytes(file));
    }

    private Reply complete(Map<String, Object> worker, String captureId) {
        Map<String, Object> capture = map(map(state.get("captures")).get(captureId));
        if (capture == null || !id(worker).equals(capture.get("worker_id"))) throw new Fail(404, "Не найдено");
        Reply received = ok(obj("ok", true, "status", "received"));
        if ("complete".equals(capture.get("status"))) return received;
        for (int slot = 0; slot < 4; slot++) {
            if (!Files.exists(dataDir.resolve("captures").resolve(captureId).resolve("photo_" + slot + ".jpg"))) {
                throw new Fail(409, "Не хватает снимков");
            }
        }
        if (!capture.containsKey("capture_mode") && !capture.containsKey("supersedes")) {
            Map<String, Object> task = ownTask(worker, capture.get("task_id"));
            if (task == null) throw new Fail(409, "Стеллаж не закреплён за вами");
            task.put("status", "captured");
            task.remove("reason");
        }
        capture.put("status", "complete");
        capture.put("completed_at", now());
        save();
        return received;
    }

    private Reply skip(Map<String, Object> worker, String taskId, Map<String, Object> body) {
        if (!(body.get("reason") instanceof String reason) || reason.isBlank()) {
            throw new Fail(400, "Нужна причина пропуска");
        }
        Map<String, Object> task = ownTask(worker, taskId);
        if (task == null) throw new Fail(409, "Стеллаж не закреплён за вами");
        task.put("status", "skipped");
        task.put("reason", reason);
        save();
        return ok(obj("ok", true));
    }

    private Reply appUpdate() throws IOException {
        Path file = dataDir.resolve("release.json");
        if (!Files.exists(file)) return ok(obj("available", false));
        Map<String, Object> release = map(Json.parse(Files.readString(file)));
        release.put("available", true);
        return ok(release);
    }

    private Reply report(Map<String, Object> worker, String key, Map<String, Object> body) {
        if (key.equals("sync_status") && body.containsKey("issues") && !validIssues(body.get("issues"))) {
            throw new Fail(422, "Неверный список проблем");
        }
        Map<String, Object> entry = new LinkedHashMap<>(body);
        entry.put("worker_id", id(worker));
        entry.put("received_at", now());
        list(state.computeIfAbsent(key, name -> new ArrayList<>())).add(entry);
        save();
        return ok(obj("ok", true));
    }

    private static boolean validIssues(Object issues) {
        if (!(issues instanceof List<?> items)) return false;
        for (Object item : items) {
            if (!(item instanceof Map<?, ?> issue) || !(issue.get("rack") instanceof String)
                    || !(issue.get("code") instanceof Long) || !(issue.get("stage") instanceof String)
                    || !(issue.get("retryable") instanceof Boolean)) {
                return false;
            }
        }
        return true;
    }

    // ---- State helpers ----

    private Map<String, Object> batch(String batchId) {
        for (Object item : list(state.get("batches"))) if (batchId.equals(map(item).get("id"))) return map(item);
        return null;
    }

    /** The active batch whose field key equals value (a worker's current batch, or a row's holder). */
    private Map<String, Object> active(String key, Object value) {
        for (Object item : list(state.get("batches"))) {
            Map<String, Object> batch = map(item);
            if ("active".equals(batch.get("state")) && value.equals(batch.get(key))) return batch;
        }
        return null;
    }

    private Map<String, Object> worker(Object workerId) {
        for (Object item : list(state.get("workers"))) {
            if (map(item).get("worker_id").equals(workerId)) return map(item);
        }
        return null;
    }

    /** A task of the worker's current batch, or null. */
    private Map<String, Object> ownTask(Map<String, Object> worker, Object taskId) {
        Map<String, Object> batch = active("worker_id", id(worker));
        if (batch == null || taskId == null) return null;
        for (Object task : list(batch.get("tasks"))) if (taskId.equals(map(task).get("id"))) return map(task);
        return null;
    }

    private boolean done(String rack) {
        for (Object batch : list(state.get("batches"))) {
            for (Object item : list(map(batch).get("tasks"))) {
                Map<String, Object> task = map(item);
                if (rack.equals(task.get("rack")) && List.of("captured", "skipped").contains(task.get("status"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean reserved(String rack) {
        for (Object batch : list(state.get("batches"))) {
            if (!"active".equals(map(batch).get("state"))) continue;
            for (Object task : list(map(batch).get("tasks"))) {
                if (rack.equals(map(task).get("rack")) && "reserved".equals(map(task).get("status"))) return true;
            }
        }
        return false;
    }

    /** Ends a batch; its tasks still reserved become "returned", so their racks are free again. */
    private void end(Map<String, Object> batch, String how) {
        batch.put("state", how);
        batch.put("ended_at", now());
        for (Object task : list(batch.get("tasks"))) {
            if ("reserved".equals(map(task).get("status"))) map(task).put("status", "returned");
        }
        save();
    }

    private static Map<String, Object> view(Map<String, Object> batch) {
        List<Object> tasks = new ArrayList<>();
        for (Object task : list(batch.get("tasks"))) tasks.add(new LinkedHashMap<>(map(task)));
        return obj("id", batch.get("id"), "row", batch.get("row"), "tasks", tasks);
    }

    private Path photo(Map<String, Object> worker, String captureId, String slot) {
        Map<String, Object> capture = map(map(state.get("captures")).get(captureId));
        if (capture == null || !id(worker).equals(capture.get("worker_id")) || !slot.matches("[0-3]")) {
            throw new Fail(404, "Не найдено");
        }
        return dataDir.resolve("captures").resolve(captureId).resolve("photo_" + slot + ".jpg");
    }

    private void save() {
        try {
            writeAtomic(dataDir.resolve("state.json"), Json.write(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static void writeAtomic(Path file, byte[] data) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, data);
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- Small helpers ----

    private static String id(Map<String, Object> worker) {
        return (String) worker.get("worker_id");
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, Object> object(byte[] body) {
        if (body.length == 0) return new LinkedHashMap<>();
        try {
            if (Json.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> value) return map(value);
        } catch (IllegalArgumentException ignored) {
            // Answered below.
        }
        throw new Fail(400, "Неверный JSON");
    }

    private static Reply ok(Map<String, Object> body) {
        return json(200, body);
    }

    private static Reply json(int code, Map<String, Object> body) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double. */
    static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json parser = new Json(text);
            Object value = parser.value();
            parser.space();
            if (parser.at != text.length()) throw parser.error();
            return value;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + at);
        }

        private void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        private boolean next(char expected) {
            space();
            if (at < text.length() && text.charAt(at) == expected) {
                at++;
                return true;
            }
            return false;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw error();
            char first = text.charAt(at);
            if (next('{')) {
                Map<String, Object> result = new LinkedHashMap<>();
                if (next('}')) return result;
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') throw error();
                    String key = string();
                    if (!next(':')) throw error();
                    result.put(key, value());
                } while (next(','));
                if (!next('}')) throw error();
                return result;
            }
            if (next('[')) {
                List<Object> result = new ArrayList<>();
                if (next(']')) return result;
                do result.add(value()); while (next(','));
                if (!next(']')) throw error();
                return result;
            }
            if (first == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (!NUMBER.matcher(number).matches()) throw error();
            if (number.matches("-?[0-9]{1,18}")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        private String string() {
            StringBuilder result = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) throw error();
                char c = text.charAt(at++);
                if (c == '"') return result.toString();
                if (c < 0x20) throw error();
                if (c != '\\') {
                    result.append(c);
                    continue;
                }
                int escape = at < text.length() ? "\"\\/bfnrt".indexOf(text.charAt(at++)) : -1;
                if (escape >= 0) {
                    result.append("\"\\/\b\f\n\r\t".charAt(escape));
                } else if (text.charAt(at - 1) == 'u' && text.substring(at, Math.min(at + 4, text.length()))
                        .matches("[0-9A-Fa-f]{4}")) {
                    result.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else {
                    throw error();
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null || value instanceof Double number && !Double.isFinite(number)) {
                out.append("null");
            } else if (value instanceof String string) {
                out.append('"');
                for (char c : string.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else if (value instanceof Map<?, ?> object) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : object.entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List<?> array) {
                out.append('[');
                for (int i = 0; i < array.size(); i++) {
                    if (i > 0) out.append(',');
                    write(array.get(i), out);
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }
    }
}
