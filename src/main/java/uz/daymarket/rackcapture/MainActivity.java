/*
 * Runs a rack photo capture app as a single activity whose screens are rebuilt in code each time
 * show switches the screen name. After sign-in the worker takes a row from the server, scans each
 * rack's code, shoots four frames through CameraX with live OpenCV line hints, reviews them and
 * queues the set for upload. Skips, row release, history with revisions and a shooting test branch
 * off the same flow. Persistent state lives in Store and is reread on each screen build, and a
 * preference listener re-renders when background uploads change it. Network, disk and vision work
 * run on two executors and post back to the main handler; the busy flag blocks a second login or
 * shot while one is in flight.
 */
package uz.daymarket.rackcapture;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * The one activity: every screen is built in code. Work that touches the network, the disk or the
 * vision checks runs on Performance executors and comes back to the main thread to show.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Labels offered by chooseSkip. The tapped entry is looked up by index and its text is passed
     * on as the reason string, so the wording here is what SkipAction.prepare receives.
     */
    static final String[] SKIP_REASONS = {"Стеллаж закрыт или заставлен", "Нет доступа к стеллажу",
            "Стеллаж пустой", "Повреждённая ячейка"};
    /**
     * Interval between update checks while the activity is resumed: one minute.
     */
    private static final long UPDATE_CHECK_MS = 60_000L;

    /**
     * Main-looper handler. Every background job hands its UI work back through it, and
     * periodicCheck reschedules itself on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two executors. The work executor runs network calls, capture callbacks and Store updates.
     * The vision executor runs live frame analysis and the structure check, so a long structure
     * check does not hold up uploads or photo saving, and the reverse.
     */
    private final ExecutorService work = Performance.executor("main");
    private final ExecutorService vision = Performance.executor("vision");
    /**
     * Built in onCreate with showUpdate as its callback, so it exists before periodicCheck first
     * runs from onResume.
     */
    private AppUpdates updates;
    /**
     * Name of the screen last built by show. It is empty until the first show in onCreate, and
     * stateChanged relies on that to avoid forcing the setup screen before any screen exists.
     */
    private String screen = "";
    /**
     * True between onResume and onPause; periodicCheck stops rescheduling itself once it turns
     * false.
     */
    private boolean resumed;
    /**
     * True while a full-screen photo replaces the screen. Background refreshes skip re-rendering
     * while it is set, so the photo is not torn down; show clears it again.
     */
    private boolean zoomed;
    /**
     * Set while a login or a shot is in flight. It is cleared on the main thread by each
     * completion path and by guard's failure path. The ready screen's auto-submit condition also
     * checks it.
     */
    private boolean busy;
    /**
     * Set once a row release has been requested. stateChanged switches to the done screen when the
     * release is no longer pending and a release_result exists.
     */
    private boolean releaseWaiting;
    /**
     * Error and status line of the current screen, recreated by every show; say writes into it.
     */
    private TextView message;
    /**
     * Connection and queue summary. Only home and ready create it; on other screens it is null and
     * updateStatus does nothing.
     */
    private TextView statusText;
    /**
     * Only the home screen has this button; showUpdate ignores update callbacks while it is null.
     */
    private Button updateButton;
    /**
     * Scan field of the ready or shooting test screen. dispatchKeyEvent feeds it hardware keys
     * while it is attached.
     */
    private BarcodeInput barcode;
    /**
     * Kept in a field so the same instance stays reachable while registered and can be
     * unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener stateListener;

    // Camera screen.
    private String cameraTask;
    /**
     * Frame index from 0 to 3; openCamera clamps it into that range.
     */
    private int cameraSlot;
    /**
     * True when the camera was opened from review to replace a frame. It sends the result and the
     * Back button to review instead of moving on.
     */
    private boolean cameraRetake;
    /**
     * Drawn over the preview. When the camera binds, the analyzer captures this instance, so late
     * line results land on the overlay they were computed for.
     */
    private CaptureOverlay overlay;
    /**
     * Kept so stopCamera and the next binding can unbind everything from the lifecycle.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Non-null only after a successful binding; shoot does nothing until then.
     */
    private ImageCapture imageCapture;
    /**
     * Created lazily for the stationary guide and reused across frames; it is stopped on pause and
     * by stopCamera.
     */
    private PhonePose pose;
    /**
     * Plan solved by guide for the stationary profile; aim reads its yaw and pitch for each slot.
     */
    private CapturePlan stationaryPlan;
    /**
     * Performance.now time of the last frame that was analysed. Frames that arrive less than 400
     * of those units later are dropped.
     */
    private long lastAnalysis;

    // Review, history and shooting test.
    private String reviewTask;
    /**
     * When non-null, the history screen shows this record instead of the list.
     */
    private JSONObject historyRecord;
    /**
     * Rack and distance of the shooting test. The distance is in metres and the screen offers
     * 0.60, 0.75 or 0.90. The home button reloads both from state before opening the test.
     */
    private String testRack = "";
    private double testDistance = 0.75;

    /**
     * Checks for updates and reposts itself each minute. onResume removes any pending copy before
     * calling it directly, so only one chain runs at a time.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            updates.check(Store.read(MainActivity.this));
            main.postDelayed(this, UPDATE_CHECK_MS);
        }
    };

    /**
     * Runnable that may throw; guard turns its failures into a message or a return to sign-in.
     */
    interface Job { void run() throws Exception; }

    @Override
    protected void onCreate(Bundle saved) {
        // Initialisation runs before the first Store.read, so the first screen is chosen from
        // migrated and recovered state. The preference listener ignores which key changed and
        // posts stateChanged to the main thread, because the change may come from a worker thread.
        long created = Performance.now();
        super.onCreate(saved);
        Performance.initialize(this);
        Diagnostics.initialize(this);
        Store.migrateMvp(this);
        CaptureDraft.recoverAutomatic(this);
        UploadWorker.periodic(this);
        updates = new AppUpdates(this::showUpdate);
        stateListener = (preferences, key) -> main.post(this::stateChanged);
        getSharedPreferences("rack", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(stateListener);
        JSONObject state = Store.read(this);
        show(signedIn(state) ? "home" : "setup");
        Performance.record("android_ui", "activity.create", created);
    }

    @Override
    protected void onResume() {
        // Removes any queued periodicCheck, then runs it at once. This checks for an update
        // immediately and starts a fresh one-minute chain. The batch is refreshed only when a
        // token is usable.
        super.onResume();
        resumed = true;
        Diagnostics.foreground(true);
        main.removeCallbacks(periodicCheck);
        periodicCheck.run();
        if (signedIn(Store.read(this))) refreshBatch();
    }

    @Override
    protected void onPause() {
        // Stops the update chain and the pose sensors while the activity is not in front.
        resumed = false;
        Diagnostics.foreground(false);
        main.removeCallbacks(periodicCheck);
        if (pose != null) pose.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown: unregister the listener, close updates, unbind the camera, then shut down both
        // executors. shutdownNow interrupts running jobs; any job that still posts back finds
        // isDestroyed true when it reaches show.
        getSharedPreferences("rack", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(stateListener);
        updates.close();
        stopCamera();
        work.shutdownNow();
        vision.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A hardware scanner types into the activity; its keys go to the scan field.
        if (barcode != null && barcode.isAttachedToWindow() && barcode.hardware(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Signed in needs a non-empty token and no auth_required flag. A 401 only sets that flag, so
     * the stored token stops counting without being removed.
     */
    static boolean signedIn(JSONObject state) {
        return !state.optString("token").isEmpty() && !state.optBoolean("auth_required");
    }

    // ---- Screens ----------------------------------------------------------------------------

    void show(String name) {
        // Work that was under way when the activity went away must not build screens or stop the
        // camera that a newer activity uses.
        if (isDestroyed()) return;
        // Rebuilds the whole screen: it resets the per-screen references, creates a fresh page and
        // message line, builds the named screen and sets it as the content view.
        long created = Performance.now();
        // A draft under revision turns ready into review. Every path that returns to ready (after
        // a skip, a submit or leaving the camera) therefore lands back on the revision until it is
        // finished.
        JSONObject editing = Store.read(this).optJSONObject("editing_task");
        if ("ready".equals(name) && editing != null) {
            // A revision under way is finished on its review screen.
            reviewTask = editing.optString("id");
            name = "review";
        }
        // Any screen other than camera unbinds the camera. Going from one camera frame to the next
        // keeps it bound here; camera() unbinds and binds again itself.
        if (!"camera".equals(name)) stopCamera();
        // Per-screen references are cleared before the builder runs, and each builder sets only
        // the ones it uses. Stale views of the previous screen are therefore never updated.
        screen = name;
        zoomed = false;
        barcode = null;
        updateButton = null;
        statusText = null;
        Diagnostics.screen(name);
        LinearLayout page = column();
        // Recreated before the builder runs, so a later say targets the visible screen's line.
        // Screens that never add it, such as done and the history list, drop messages silently.
        message = text("", 15);
        message.setTextColor(0xffb3261e);
        View content;
        // Any unknown name, "home" included, falls through to the home screen.
        switch (name) {
            case "setup": content = setup(page); break;
            case "rows": content = rows(page); break;
            case "ready": content = ready(page); break;
            case "camera": content = camera(page); break;
            case "review": content = review(page); break;
            case "history": content = history(page); break;
            case "done": content = done(page); break;
            case "shooting_test": content = shootingTest(page); break;
            default: content = home(page);
        }
        setContentView(content);
        Performance.measureRender(content, name, created);
        // Focus goes to the scan field so that keyboard-wedge scanner input lands in it.
        if (barcode != null) barcode.requestFocus();
    }

    private View setup(LinearLayout page) {
        // The server field is prefilled from state or BuildConfig.DEFAULT_SERVER and the login
        // from state; the password always starts empty.
        JSONObject state = Store.read(this);
        page.addView(title("Вход"));
        // Only one reason is shown, in priority order: repaired server address, then sign-in after
        // an update, then a plain auth_required.
        String why = state.optBoolean("server_address_repaired")
                ? "Адрес сервера исправлен. Проверьте его и войдите снова."
                : state.optBoolean("login_after_update") ? "Приложение обновлено. Войдите снова."
                : state.optBoolean("auth_required") ? "Нужен повторный вход" : "";
        if (!why.isEmpty()) page.addView(text(why, 15));
        EditText server = field("Адрес сервера", state.optString("server", BuildConfig.DEFAULT_SERVER),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText login = field("Логин", state.optString("login"), InputType.TYPE_CLASS_TEXT);
        EditText password = field("Пароль", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(server);
        page.addView(login);
        page.addView(password);
        // Server and login are trimmed, and the password is passed exactly as typed.
        page.addView(button("Войти", () -> login(server.getText().toString().trim(),
                login.getText().toString().trim(), password.getText().toString())));
        page.addView(message);
        return scroll(page);
    }

    void login(String server, String login, String password) {
        // Validation comes before the busy check, so an incomplete form always gets the hint.
        if (server.isEmpty() || login.isEmpty() || password.isEmpty()) {
            say("Заполните адрес сервера, логин и пароль");
            return;
        }
        if (busy) return;
        busy = true;
        say("Входим…");
        work.execute(() -> {
            try {
                // The server address is saved before the call, so a failed sign-in still keeps the
                // typed address for the next setup screen.
                Store.edit(this, s -> s.put("server", server));
                JSONObject body = new JSONObject().put("login", login).put("password", password)
                        .put("device", Store.device(this));
                // The call gets a state object holding only the server, since there is no token
                // yet. acceptLogin stores the session, then home is shown and the batch is
                // refreshed.
                JSONObject session = Api.call(new JSONObject().put("server", server), "POST", "/v1/login", body);
                Store.acceptLogin(this, session);
                main.post(() -> {
                    busy = false;
                    show("home");
                    refreshBatch();
                });
            } catch (Exception error) {
                // A refused sign-in stays on this screen with the server's words.
                main.post(() -> {
                    busy = false;
                    say(words(error));
                });
            }
        });
    }

    private View home(LinearLayout page) {
        JSONObject state = Store.read(this);
        // Title is the worker's name and login. The row and its progress appear only when a batch
        // id exists.
        page.addView(title(state.optString("name") + " · " + state.optString("login")));
        JSONObject batch = Store.object(state, "batch");
        if (!batch.optString("id").isEmpty()) {
            page.addView(text("Ряд " + batch.optString("row"), 18));
            page.addView(text(new CaptureUiState(state).progress(), 16));
        }
        statusText = text("", 15);
        page.addView(statusText);
        updateStatus(state);
        for (String notice : notices(state)) page.addView(text(notice, 15));
        // Opens the update through AppUpdates; showUpdate hides the button while the label is
        // empty.
        updateButton = button("", () -> updates.open(this));
        page.addView(updateButton);
        showUpdate();
        // At most one continue action is shown. A pending release blocks them all; otherwise an
        // open revision comes before an unfinished task.
        if (RowRelease.pending(state)) {
            page.addView(text("Ряд завершается: ждём отправки всех фото", 15));
        } else if (state.has("editing_task")) {
            page.addView(button("Продолжить исправление",
                    () -> review(state.optJSONObject("editing_task").optString("id"))));
        } else if (Store.task(state) != null) {
            page.addView(button("Продолжить съёмку", () -> show("ready")));
        }
        // Choosing a row is offered only without a batch. Finishing the row is offered only with a
        // batch whose release is not already pending.
        if (batch.optString("id").isEmpty()) page.addView(button("Выбрать ряд", () -> show("rows")));
        else if (!RowRelease.pending(state)) page.addView(button("Завершить ряд", this::confirmRelease));
        if (needsRetry(state)) page.addView(button("Повторить отправку", this::retry));
        page.addView(button("История", () -> {
            historyRecord = null;
            show("history");
        }));
        page.addView(button("Тест съёмки", () -> {
            // The test restores the last rack and distance from state, with 0.75 m when none is
            // stored.
            testRack = state.optString("shooting_test_rack");
            testDistance = state.optDouble("shooting_test_distance", 0.75);
            show("shooting_test");
        }));
        page.addView(message);
        return scroll(page);
    }

    static List<String> notices(JSONObject state) {
        // Notices in order: upload error, assignment notice, a row removed by the administrator,
        // then the release summary. Missing counts read as 0 through optInt.
        List<String> result = new ArrayList<>();
        if (!state.optString("upload_error").isEmpty()) result.add(state.optString("upload_error"));
        if (!state.optString("assignment_notice").isEmpty()) result.add(state.optString("assignment_notice"));
        JSONObject change = state.optJSONObject("assignment_change");
        if (change != null) result.add("Ряд " + change.optString("row") + " снят администратором. Принято сервером: "
                + change.optInt("received") + " · осталось на телефоне: " + change.optInt("retained"));
        JSONObject release = state.optJSONObject("release_result");
        if (release != null) result.add(releaseText(release));
        return result;
    }

    static String releaseText(JSONObject release) {
        return "Ряд " + release.optString("row") + " завершён. Принято сервером: " + release.optInt("received")
                + " · осталось на телефоне: " + release.optInt("retained");
    }

    static boolean needsRetry(JSONObject state) {
        // True while any upload is retrying or needs attention, an upload error is stored, or a
        // network retry time is still ahead. For example, with upload_network_retry_at 30 seconds
        // in the future the retry button shows until the next rebuild after that moment.
        UploadStatus status = new UploadStatus(state);
        return status.retrying + status.attention > 0 || !state.optString("upload_error").isEmpty()
                || state.optLong("upload_network_retry_at") > System.currentTimeMillis();
    }

    private void updateStatus(JSONObject state) {
        // Three lines: connection state at the current time, queued sets, and the upload summary.
        if (statusText == null) return;
        statusText.setText(CaptureUiState.connection(state, System.currentTimeMillis()) + "\n"
                + "Комплектов в очереди: " + CaptureUiState.queuedPhotos(state) + "\n"
                + new UploadStatus(state).summary());
    }

    private void showUpdate() {
        // AppUpdates may call back while another screen is shown; there is no button then.
        if (updateButton == null) return;
        String label = updates.label();
        updateButton.setText(label);
        updateButton.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Uploads and releases change the state from WorkManager's threads; the screen follows it. */
    private void stateChanged() {
        // Nothing is re-rendered during a zoom. The change shows once the zoom is closed and the
        // screen is rebuilt.
        if (zoomed || isFinishing()) return;
        JSONObject state = Store.read(this);
        // auth_required forces setup from any built screen. The empty name means onCreate has not
        // shown a screen yet.
        if (state.optBoolean("auth_required") && !"setup".equals(screen) && !screen.isEmpty()) {
            show("setup");
            return;
        }
        // Completes a release this activity requested: once it is no longer pending and its result
        // is stored, the done screen replaces home.
        if (releaseWaiting && !RowRelease.pending(state) && state.has("release_result")) {
            releaseWaiting = false;
            show("done");
            return;
        }
        // Only home and done are rebuilt whole. Other screens just refresh their status text, so
        // typing in the scan field or an open camera is not disturbed.
        if ("home".equals(screen) || "done".equals(screen)) show(screen);
        else updateStatus(state);
    }

    void retry() {
        // Guarded, so a failure is shown on the current screen or leads back to sign-in on a 401.
        work.execute(guard(() -> UploadWorker.retry(this)));
    }

    void confirmRelease() {
        // The batch is read when the dialog is built, so the id released is the one named in the
        // question.
        JSONObject batch = Store.object(Store.read(this), "batch");
        new AlertDialog.Builder(this)
                .setMessage("Завершить ряд " + batch.optString("row")
                        + "? Неснятые стеллажи вернутся в общую очередь.")
                .setPositiveButton("Завершить", (dialog, which) -> release(batch.optString("id")))
                .setNegativeButton("Отмена", null)
                .show();
    }

    void release(String batchId) {
        // The flag is set before home is shown. Home then displays the pending text, and
        // stateChanged moves on to done when the release finishes.
        work.execute(guard(() -> {
            RowRelease.request(this, batchId);
            releaseWaiting = true;
            UploadWorker.schedule(this);
            main.post(() -> show("home"));
        }));
    }

    private View done(LinearLayout page) {
        // "К выбору ряда" clears release_result so the home notices drop it; "На главную" leaves
        // it listed.
        JSONObject state = Store.read(this);
        page.addView(title("Ряд завершён"));
        JSONObject release = state.optJSONObject("release_result");
        if (release != null) page.addView(text(releaseText(release), 16));
        page.addView(button("К выбору ряда", () -> {
            Store.edit(this, s -> s.remove("release_result"));
            show("rows");
        }));
        page.addView(button("На главную", () -> show("home")));
        return scroll(page);
    }

    // ---- Rows and the server's batch ----------------------------------------------------------

    private View rows(LinearLayout page) {
        // Draws the cached list, then loadRows fetches a fresh one. The rebuild that triggers
        // happens only when the fetched array differs from the cached one, so the second build's
        // fetch finds them equal and the cycle ends.
        JSONObject state = Store.read(this);
        page.addView(title("Ряды"));
        JSONArray rows = Store.array(state, "rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String name = row.optString("row");
            // Free falls back to the rack count when the server gives none. For example,
            // {"row":"A","racks":12} shows "свободно 12 из 12".
            page.addView(button(name + " · свободно " + row.optInt("free", row.optInt("racks")) + " из "
                    + row.optInt("racks"), () -> takeRow(name)));
        }
        if (rows.length() == 0) page.addView(text("Загружаем ряды…", 15));
        page.addView(button("На главную", () -> show("home")));
        page.addView(message);
        loadRows();
        return scroll(page);
    }

    void loadRows() {
        // Stores the list together with a map from row name to free count, and clears
        // refresh_backlog so refreshBatch does not request another load.
        work.execute(guard(() -> {
            JSONArray rows = Api.call(Store.read(this), "GET", "/v1/rows", null).getJSONArray("rows");
            JSONObject counts = new JSONObject();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                counts.put(row.getString("row"), row.optInt("free", row.optInt("racks")));
            }
            // Compared before the edit, against the list that was cached.
            boolean changed = !rows.toString().equals(Store.array(Store.read(this), "rows").toString());
            Store.edit(this, s -> {
                s.put("rows", rows).put("counts", counts);
                s.remove("refresh_backlog");
            });
            if (changed) main.post(() -> {
                // Rebuilt only if the user is still on rows and not looking at a zoomed photo.
                if ("rows".equals(screen) && !zoomed) show("rows");
            });
        }));
    }

    void takeRow(String row) {
        work.execute(guard(() -> {
            // The row name goes into the path exactly as shown. The returned batch is merged, and
            // the previous release and assignment notices are cleared so home no longer lists
            // them.
            JSONObject batch = Api.call(Store.read(this), "POST", "/v1/rows/" + row + "/batch", new JSONObject());
            Store.mergeBatch(this, batch);
            Store.edit(this, s -> {
                s.remove("release_result");
                s.remove("assignment_change");
            });
            // Goes straight to the first rack when the batch has a task; otherwise home.
            main.post(() -> show(Store.task(Store.read(this)) != null ? "ready" : "home"));
        }));
    }

    /** Takes the server's view of this worker's batch; a batch the server dropped was taken back. */
    void refreshBatch() {
        // Not guarded, so failures never reach the message line. A 401 leads to sign-in, any other
        // Api.Failure changes nothing, and other errors mark the server unavailable together with
        // the check time used for the connection status.
        work.execute(() -> {
            try {
                JSONObject state = Store.read(this);
                JSONObject batch = Api.call(state, "GET", "/v1/batches/current", null).optJSONObject("batch");
                String local = Store.object(state, "batch").optString("id");
                // With no batch from the server while a local one exists, the local batch is
                // treated as removed by the administrator.
                if (batch != null) Store.mergeBatch(this, batch);
                else if (!local.isEmpty()) RowRelease.removedByAdmin(this, local);
                Store.edit(this, s -> s.put("server_checked_at", System.currentTimeMillis())
                        .put("server_available", true));
                // A refresh_backlog flag in state asks for the row list to be reloaded as well.
                if (Store.read(this).optBoolean("refresh_backlog")) loadRows();
            } catch (Api.Failure failure) {
                if (failure.code == 401) requireLogin();
            } catch (Exception error) {
                Store.edit(this, s -> s.put("server_checked_at", System.currentTimeMillis())
                        .put("server_available", false));
            }
        });
    }

    private void requireLogin() {
        // The flag is stored first, so stateChanged and signedIn also treat the session as gone.
        Store.edit(this, s -> s.put("auth_required", true));
        main.post(() -> show("setup"));
    }

    // ---- Confirming the rack and skipping it --------------------------------------------------

    private View ready(LinearLayout page) {
        // A pending skip is shown with confirm and undo buttons, and the skip button is hidden
        // until that skip is resolved.
        JSONObject state = Store.read(this);
        JSONObject task = CaptureDraft.task(state);
        JSONObject skip = state.optJSONObject("pending_skip");
        if (skip != null) {
            page.addView(text("Пропуск " + skip.optString("rack") + ": " + skip.optString("reason"), 16));
            String id = skip.optString("id");
            LinearLayout bar = row();
            bar.addView(button("Подтвердить", () -> confirmSkip(id)));
            bar.addView(button("Отменить", () -> undoSkip(id)));
            page.addView(bar);
        }
        // No task left means every rack of the row is done; the scan field is not shown.
        if (task == null) {
            page.addView(title("Все стеллажи ряда сняты"));
            page.addView(button("На главную", () -> show("home")));
            return scroll(page);
        }
        String rack = task.optString("rack");
        page.addView(title("Стеллаж " + rack));
        page.addView(text(new CaptureUiState(state).progress(), 15));
        page.addView(text("Отсканируйте код ячейки этого стеллажа. Первый кадр: " + Flow.title(0)
                + ". " + Flow.hint(0), 15));
        // Scans go to scanned; the second callback is a no-op here.
        barcode = new BarcodeInput(this, this::scanned, value -> { });
        page.addView(barcode);
        // The condition lets auto-submit fire only while this screen is shown and no login or shot
        // is in flight.
        barcode.enableAutoSubmit(rack, () -> "ready".equals(screen) && !busy);
        statusText = text("", 14);
        page.addView(statusText);
        updateStatus(state);
        page.addView(message);
        if (skip == null) page.addView(button("Пропустить стеллаж", () -> chooseSkip(task)));
        page.addView(button("На главную", () -> show("home")));
        return scroll(page);
    }

    void scanned(String value) {
        // A wrong code names the scanned rack if one can be read from it; otherwise it shows the
        // normalised raw value. Nothing is opened in either case.
        JSONObject task = CaptureDraft.task(Store.read(this));
        if (task == null) return;
        String rack = task.optString("rack");
        if (!Flow.matches(value, rack)) {
            String other = Flow.rackFromBarcode(value);
            say((other.isEmpty() ? "Код не распознан: " + Flow.normalize(value) : "Это стеллаж " + other)
                    + ". Нужен стеллаж " + rack + ".");
            return;
        }
        try {
            // The draft is created if needed, and the camera opens at the slot given by
            // Store.count of the draft, so a resumed draft continues where it stopped. openCamera
            // clamps the value: a count of 4 opens slot 3.
            Store.initDraft(this, task);
            openCamera(task.getString("id"), Store.count(Store.draft(Store.read(this), task.getString("id"))), false);
        } catch (Exception error) {
            say(words(error));
        }
    }

    void chooseSkip(JSONObject task) {
        // The dialog lists SKIP_REASONS; the chosen index picks the reason text.
        new AlertDialog.Builder(this)
                .setTitle("Причина пропуска " + task.optString("rack"))
                .setItems(SKIP_REASONS, (dialog, which) -> skip(task, SKIP_REASONS[which]))
                .setNegativeButton("Отмена", null)
                .show();
    }

    void skip(JSONObject task, String reason) {
        // Prepares the skip only. The ready screen then shows it with confirm and undo, and
        // nothing is sent until it is confirmed.
        try {
            SkipAction.prepare(this, task, reason);
            show("ready");
        } catch (Exception error) {
            say(words(error));
        }
    }

    void confirmSkip(String id) {
        // Confirmation runs on the work executor and schedules the upload before returning to
        // ready.
        work.execute(guard(() -> {
            SkipAction.confirm(this, id);
            UploadWorker.schedule(this);
            main.post(() -> show("ready"));
        }));
    }

    void undoSkip(String id) {
        // Undo runs on the main thread and rebuilds ready, which brings the skip button back.
        try {
            SkipAction.undo(this, id);
            show("ready");
        } catch (Exception error) {
            say(words(error));
        }
    }

    // ---- Camera -------------------------------------------------------------------------------

    void openCamera(String taskId, int slot, boolean retake) {
        // Clamps the slot into 0..3: 5 becomes 3 and -1 becomes 0.
        cameraTask = taskId;
        cameraSlot = Math.max(0, Math.min(3, slot));
        cameraRetake = retake;
        show("camera");
    }

    private View camera(LinearLayout page) {
        // The draft's capture profile picks the guide: stationary (test B), lower shelf (test C),
        // or the empirical dashed guide for everything else.
        JSONObject state = Store.read(this);
        JSONObject draft = Store.draft(state, cameraTask);
        String profile = Store.object(draft, "capture_profile").optString("version");
        boolean stationary = StationaryCaptureGuide.VERSION.equals(profile);
        boolean lower = LowerShelfCaptureGuide.VERSION.equals(profile);
        JSONArray photos = Store.array(draft, "photos");
        // Path of the frame before this one, passed to the overlay. It is null for slot 0 or when
        // fewer photos exist than the slot index.
        String previous = cameraSlot > 0 && photos.length() >= cameraSlot
                ? photos.optJSONObject(cameraSlot - 1).optString("path", null) : null;
        page.addView(title(draft.optString("rack") + " · кадр " + (cameraSlot + 1) + " из 4 · "
                + (stationary ? StationaryCaptureGuide.title(cameraSlot) : Flow.title(cameraSlot))));
        TextView instruction = text(Flow.hint(cameraSlot), 14);
        page.addView(instruction);
        CameraFrame frame = new CameraFrame(this);
        PreviewView preview = new PreviewView(this);
        overlay = new CaptureOverlay(this, cameraSlot, previous);
        frame.addView(preview);
        frame.addView(overlay);
        // Zero height with weight 1 lets the preview fill whatever height the other views leave.
        page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (!stationary && !lower) {
            overlay.setEmpiricalGuide(true);
            instruction.append("\n" + EmpiricalCaptureGuide.instruction(cameraSlot));
        }
        page.addView(message);
        LinearLayout buttons = row();
        Button shutter = button("Снять", this::shoot);
        // The shutter stays disabled until the binding succeeds, so shoot never runs without
        // imageCapture.
        shutter.setEnabled(false);
        buttons.addView(button("Назад", this::leaveCamera));
        buttons.addView(shutter);
        page.addView(buttons);
        // Without camera permission the page is returned unbound, with the shutter disabled and a
        // request shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            say("Разрешите доступ к камере");
            return page;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // The provider may arrive after the user has left the camera screen or the activity is
            // gone; nothing is bound then.
            if (!"camera".equals(screen) || isDestroyed()) return;
            try {
                cameraProvider = future.get();
                // Unbinding first releases the use cases of the previous frame before the new set
                // is bound.
                cameraProvider.unbindAll();
                Preview usePreview = new Preview.Builder().build();
                usePreview.setSurfaceProvider(preview.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                // The overlay and slot are copied to locals, so results from this binding never
                // reach an overlay built later.
                CaptureOverlay shown = overlay;
                int slot = cameraSlot;
                analysis.setAnalyzer(vision, image -> analyze(image, shown, slot));
                Camera camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                        usePreview, imageCapture, analysis);
                if (stationary || lower) guide(camera, stationary, instruction);
                shutter.setEnabled(true);
            } catch (Exception error) {
                say("Камера недоступна: " + words(error));
            }
        }, ContextCompat.getMainExecutor(this));
        return page;
    }

    /** The shooting test's B and C guides, solved once from the camera's geometry. */
    private void guide(Camera camera, boolean stationary, TextView instruction) {
        // Camera geometry is read once per binding. The stationary plan replaces the instruction
        // with the slot's angles and starts pose tracking, whose callback posts aim to the main
        // thread.
        CameraGeometry geometry = CameraGeometry.read(camera.getCameraInfo(), imageCapture.getResolutionInfo());
        if (stationary) {
            stationaryPlan = ShootingTest.plan(this, cameraTask, geometry);
            overlay.setStationaryGuide(stationaryPlan);
            instruction.setText(StationaryCaptureGuide.title(cameraSlot) + " · "
                    + StationaryCaptureGuide.angles(stationaryPlan, cameraSlot));
            if (pose == null) pose = new PhonePose(this, () -> main.post(this::aim));
            pose.start();
        } else {
            // For the lower shelf, the empirical guide is also drawn for the first two slots, and
            // the angles are shown from slot 2 on.
            LowerShelfCaptureGuide lowerGuide = ShootingTest.lowerPlan(this, cameraTask, geometry);
            overlay.setLowerShelfGuide(lowerGuide);
            if (cameraSlot < 2) overlay.setEmpiricalGuide(true);
            instruction.setText(LowerShelfCaptureGuide.instruction(cameraSlot)
                    + (cameraSlot >= 2 ? "\n" + lowerGuide.angles() : ""));
        }
    }

    /** Shows where the plan wants the phone to point, relative to where it points now. */
    void aim() {
        // Runs on every pose update; it does nothing once the camera screen or its plan is gone.
        if (pose == null || overlay == null || stationaryPlan == null || !"camera".equals(screen)) return;
        // The pose is anchored on the first frame, and later slots are measured from that
        // reference.
        if (cameraSlot == 0 && !pose.anchored) pose.anchor();
        // The aim marker shows only with a fresh reading and an anchor. For example, a plan yaw of
        // 20 against a pose yaw of 18.5 gives 1.5, but a pitch error of -4 keeps it off target,
        // because both must be under 3.
        boolean visible = pose.fresh() && pose.anchored;
        double yawError = stationaryPlan.yaw(cameraSlot) - pose.yaw();
        double pitchError = stationaryPlan.pitch(cameraSlot) - pose.pitch;
        overlay.setAim(visible, yawError, pitchError,
                visible && Math.abs(yawError) < 3 && Math.abs(pitchError) < 3);
    }

    /**
     * Runs on the vision executor for each camera frame, turns it into an upright grey image and
     * posts the detected lines to the overlay.
     */
    private void analyze(ImageProxy image, CaptureOverlay target, int slot) {
        try {
            long now = Performance.now();
            // An early return still reaches finally, so the frame is always closed.
            if (now - lastAnalysis < 400) return;
            lastAnalysis = now;
            CaptureVision.init();
            // Plane 0 of the analysis image is read as the luminance channel, giving the grey
            // image.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = image.getWidth(), height = image.getHeight();
            Mat gray = new Mat(height, width, CvType.CV_8UC1);
            byte[] line = new byte[width];
            for (int y = 0; y < height; y++) {
                // The row stride can exceed the width, so each row is positioned separately. For
                // example, with width 640 and row stride 768, row y starts at y*768 and the last
                // 128 bytes are skipped. A pixel stride other than 1 is read byte by byte.
                buffer.position(y * plane.getRowStride());
                if (plane.getPixelStride() == 1) buffer.get(line, 0, width);
                else for (int x = 0; x < width; x++) line[x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
                gray.put(y, 0, line);
            }
            // Rotated so the lines match the upright view. Any rotation other than 90 or 180 is
            // treated as 270, counter-clockwise.
            int rotation = image.getImageInfo().getRotationDegrees();
            Mat upright = gray;
            if (rotation != 0) {
                upright = new Mat();
                Core.rotate(gray, upright, rotation == 90 ? Core.ROTATE_90_CLOCKWISE
                        : rotation == 180 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
                // Released once rotated. Without rotation, upright is the same Mat and is released
                // below.
                gray.release();
            }
            List<double[]> lines = CaptureVision.lines(upright, slot);
            upright.release();
            main.post(() -> target.setLines(lines));
        } catch (Exception ignored) {
            // Live lines are a hint only.
        } finally {
            // Closing the frame lets CameraX deliver the next one; an unclosed frame would stall
            // the analysis.
            image.close();
        }
    }

    /**
     * The task, slot and retake flag are copied now because the fields can change before the
     * callback. The file name carries the milliseconds, so a retake writes a new file. Callbacks
     * run on the work executor, which keeps checkShot off the main thread.
     */
    void shoot() {
        if (imageCapture == null || busy) return;
        busy = true;
        say("Снимаем…");
        JSONObject draft = Store.draft(Store.read(this), cameraTask);
        String draftId = draft.optString("id");
        String task = cameraTask;
        int slot = cameraSlot;
        boolean retake = cameraRetake;
        File file = new File(new File(getFilesDir(), "photos/" + draftId),
                "slot" + slot + "-" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        imageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), work,
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults results) {
                        checkShot(task, draftId, slot, retake, file);
                    }

                    @Override public void onError(ImageCaptureException error) {
                        // The camera error is shown, and the same frame can be shot again.
                        main.post(() -> {
                            busy = false;
                            say("Камера не сохранила фото: " + error.getMessage());
                        });
                    }
                });
    }

    /** Runs on the work executor: the quality check, then the draft, then the next step. */
    private void checkShot(String task, String draftId, int slot, boolean retake, File file) {
        try {
            // A rejected photo is deleted and its reason shown; the camera stays on the same slot.
            PhotoQuality.Result result = PhotoQuality.normalizeAndCheck(file);
            if (result.reason != null) {
                file.delete();
                main.post(() -> {
                    busy = false;
                    say(result.reason);
                });
                return;
            }
            // taken_at is in seconds with a fraction, and the SHA-256 of the file is stored with
            // the photo.
            JSONObject photo = new JSONObject().put("path", file.toString()).put("quality", result.metrics)
                    .put("taken_at", System.currentTimeMillis() / 1000.0).put("sha256", Api.sha(file));
            CaptureDraft.save(this, task, draftId, slot, photo);
            JSONObject draft = Store.draft(Store.read(this), task);
            boolean revision = draft.has("supersedes");
            boolean queued = false;
            // Only the fourth frame of a fresh, non-revision capture is queued automatically.
            // queueAutomatic may decline, and then the set goes to review.
            if (!retake && !revision && Store.count(draft) == 4) {
                queued = CaptureDraft.queueAutomatic(this, task);
                if (queued) UploadWorker.schedule(this);
            }
            boolean finished = queued;
            main.post(() -> {
                busy = false;
                // Retake or revision goes to review; four frames that were not queued go to
                // review. Fewer frames open the next slot. A queued shooting-test draft returns to
                // the test, and any other queued set goes to the next rack or home.
                if (retake || revision || Store.count(draft) == 4 && !finished) review(task);
                else if (!finished) openCamera(task, slot + 1, false);
                else if (ShootingTest.supported(draft)) show("shooting_test");
                else show(CaptureDraft.task(Store.read(this)) != null ? "ready" : "home");
            });
        } catch (Exception error) {
            main.post(() -> {
                busy = false;
                say(words(error));
            });
        }
    }

    void leaveCamera() {
        // Back from a retake or a revision returns to review. Otherwise it returns to the test
        // screen for test drafts, or to ready.
        JSONObject draft = Store.draft(Store.read(this), cameraTask);
        if (cameraRetake || draft.has("supersedes")) review(cameraTask);
        else show(ShootingTest.supported(draft) ? "shooting_test" : "ready");
    }

    private void stopCamera() {
        // Unbinds everything and drops the per-binding objects. The pose is stopped but kept for
        // reuse.
        if (cameraProvider != null) cameraProvider.unbindAll();
        imageCapture = null;
        overlay = null;
        stationaryPlan = null;
        if (pose != null) pose.stop();
    }

    // ---- Review and photos --------------------------------------------------------------------

    void review(String task) {
        // Sets the draft for the review screen; show also redirects here while a revision is open.
        reviewTask = task;
        show("review");
    }

    private View review(LinearLayout page) {
        // The review screen shows each slot with a thumbnail, issues and a retake button, and
        // starts the structure check when needed.
        JSONObject state = Store.read(this);
        JSONObject draft = Store.draft(state, reviewTask);
        JSONArray photos = Store.array(draft, "photos");
        page.addView(title("Проверка · " + draft.optString("rack")));
        JSONObject check = draft.optJSONObject("pair_check");
        // A stored pair_check counts only when its saved key equals CaptureDraft.checkKey of the
        // draft as it is now. Otherwise it is ignored, and with four photos a new check starts.
        boolean current = check != null && CaptureDraft.checkKey(draft).equals(draft.optString("pair_check_key"));
        TextView progress = text(current ? checkText(check) : "", 14);
        page.addView(progress);
        GridLayout grid = photoGrid();
        int size = cellWidth();
        for (int slot = 0; slot < 4; slot++) {
            LinearLayout cell = column();
            JSONObject photo = photos.optJSONObject(slot);
            cell.addView(text(Flow.title(slot), 13));
            if (photo != null) {
                ImageView thumb = thumbnail(photo.optString("path"), size);
                thumb.setOnClickListener(new MainActivityClickListener(this, draft, photo, slot, photos,
                        photo.optString("path"), current ? check : null));
                cell.addView(thumb);
                if (current) for (String issue : slotIssues(check, slot)) cell.addView(text(issue, 12));
            }
            int retakeSlot = slot;
            // Buttons appear on filled slots and on the first empty one, so frames are taken in
            // order. For example, with 2 photos, slots 0 to 2 get buttons and slot 3 none.
            if (slot <= photos.length()) {
                cell.addView(button(photo == null ? "Снять" : "Переснять",
                        () -> openCamera(reviewTask, retakeSlot, true)));
            }
            grid.addView(cell, slotCell(slot, size, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        page.addView(grid);
        page.addView(message);
        page.addView(button("Отправить", () -> submit(reviewTask)));
        page.addView(button("На главную", () -> show("home")));
        // Started only for a full set with no current result.
        if (!current && photos.length() == 4) checkStructure(draft, progress);
        return scroll(page);
    }

    /** The structure check runs once for a set of photos; its result is kept on the draft. */
    private void checkStructure(JSONObject draft, TextView progress) {
        // The task and key are captured at start, so a result is tied to the photos it checked.
        String task = reviewTask;
        String key = CaptureDraft.checkKey(draft);
        JSONArray photos = Store.array(draft, "photos");
        vision.execute(() -> {
            try {
                JSONObject result = StructureVision.checkSet(this, photos,
                        value -> main.post(() -> progress.setText(value)));
                Store.edit(this, s -> {
                    JSONObject drafts = Store.object(s, "drafts");
                    JSONObject stored = drafts.optJSONObject(task);
                    // The result is dropped if the draft is gone or its photos changed since the
                    // key was taken.
                    if (stored == null || !key.equals(CaptureDraft.checkKey(stored))) return;
                    stored.put("pair_check", result).put("pair_check_key", key);
                    s.put("drafts", drafts);
                });
                main.post(() -> {
                    // Rebuilt only if the same review is still shown and not zoomed.
                    if ("review".equals(screen) && task.equals(reviewTask) && !zoomed) show("review");
                });
            } catch (Exception error) {
                main.post(() -> progress.setText("Проверка не выполнена: " + words(error)));
            }
        });
    }

    static String checkText(JSONObject check) {
        // A check left to the server shows only that; otherwise it shows linked pairs out of 4 and
        // whether a retake is needed.
        if ("deferred_to_server".equals(check.optString("status"))) return "Проверку выполнит сервер";
        return "Совмещено пар: " + check.optInt("linked_pairs") + " из 4 · "
                + ("retake_required".equals(check.optString("status")) ? "нужна пересъёмка" : "предварительно");
    }

    static List<String> slotIssues(JSONObject check, int slot) {
        // Issues without a slot read as -1 and match no slot.
        List<String> result = new ArrayList<>();
        JSONArray issues = Store.array(check, "issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.optJSONObject(i);
            if (issue != null && issue.optInt("slot", -1) == slot) result.add(issue.optString("message"));
        }
        return result;
    }

    void submit(String task) {
        work.execute(guard(() -> {
            // Queues the set, schedules the upload, then goes on to the next rack or home.
            CaptureDraft.queue(this, task);
            UploadWorker.schedule(this);
            main.post(() -> show(CaptureDraft.task(Store.read(this)) != null ? "ready" : "home"));
        }));
    }

    /** Called through MainActivityClickListener for a tapped photo: opens it full screen. */
    static void openPhoto(MainActivity activity, JSONObject draft,
            JSONObject photo, int slot, JSONArray photos, String path, JSONObject check, View view) {
        // The caption names the frame, the photo count and the rack, plus this slot's issues when
        // a check is passed.
        activity.zoom(path, "Кадр " + (slot + 1) + " из " + photos.length() + " · " + draft.optString("rack")
                + (check == null ? "" : "\n" + String.join("\n", slotIssues(check, slot))));
    }

    void zoom(String path, String caption) {
        // Decoded at half size. If the file is missing or unreadable, only a message is shown. The
        // screen name stays the same, so Close rebuilds it through show, which clears zoomed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path, options) : null;
        if (bitmap == null) {
            say("Фото недоступно");
            return;
        }
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(new ZoomPhotoView(this, bitmap));
        LinearLayout bar = column();
        TextView label = text(caption.trim(), 14);
        label.setTextColor(Color.WHITE);
        bar.addView(label);
        bar.addView(button("Закрыть", () -> show(screen)));
        frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frame);
        zoomed = true;
    }

    /** The four slots in a 2×2 grid, each where Flow.gridPosition puts it. */
    private GridLayout photoGrid() {
        // Two columns; slotCell places each cell by row and column.
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        return grid;
    }

    private int cellWidth() {
        // Half the screen width minus 12 dp. For example, 1080 px at density 2.75 gives 540 − 33 =
        // 507 px.
        return getResources().getDisplayMetrics().widthPixels / 2 - dp(12);
    }

    /**
     * Flow.gridPosition p maps to row p/2 and column p%2; for example, 3 gives row 1, column 1.
     */
    private static GridLayout.LayoutParams slotCell(int slot, int width, int height) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(Flow.gridPosition(slot) / 2), GridLayout.spec(Flow.gridPosition(slot) % 2));
        params.width = width;
        params.height = height;
        return params;
    }

    private ImageView thumbnail(String path, int size) {
        // Decoded at one-eighth size; a missing file gets a blue-grey placeholder. The cell is 3:4
        // portrait, so a width of 507 gives a height of 676.
        ImageView view = new ImageView(this);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("Фото");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path, options) : null;
        if (bitmap != null) view.setImageBitmap(bitmap);
        else view.setBackgroundColor(0xff516b88);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size * 4 / 3));
        return view;
    }

    // ---- History ------------------------------------------------------------------------------

    private View history(LinearLayout page) {
        // A selected record shows its detail; otherwise the list runs from the last stored record
        // to the first.
        JSONObject state = Store.read(this);
        if (historyRecord != null) return historyRecord(page);
        page.addView(title("История"));
        JSONArray history = Store.array(state, "history");
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.ROOT);
        for (int i = history.length() - 1; i >= 0; i--) {
            JSONObject record = history.optJSONObject(i);
            if (record == null) continue;
            JSONObject first = Store.array(record, "photos").optJSONObject(0);
            // Time comes from the first photo's taken_at in seconds times 1000; a record without
            // photos shows epoch 0.
            String when = format.format(new Date((long) (first == null ? 0 : first.optDouble("taken_at") * 1000)));
            page.addView(button(record.optString("rack") + " · " + when + " · "
                    + (record.has("supersedes") ? "исправление принято" : "принято сервером"), () -> {
                        historyRecord = record;
                        show("history");
                    }));
        }
        if (history.length() == 0) page.addView(text("Отправленных комплектов пока нет", 15));
        page.addView(button("На главную", () -> show("home")));
        return scroll(page);
    }

    private View historyRecord(LinearLayout page) {
        // Photos missing from the phone still get a placeholder cell, and their absence triggers a
        // download.
        JSONObject record = historyRecord;
        JSONArray photos = Store.array(record, "photos");
        page.addView(title(record.optString("rack")));
        GridLayout grid = photoGrid();
        int size = cellWidth();
        boolean missing = false;
        for (int slot = 0; slot < photos.length(); slot++) {
            JSONObject photo = photos.optJSONObject(slot);
            String path = photo.optString("path");
            if (!new File(path).isFile()) missing = true;
            ImageView thumb = thumbnail(path, size);
            // No check is passed, so the zoom caption carries no issues.
            thumb.setOnClickListener(new MainActivityClickListener(this, record, photo, slot, photos, path, null));
            grid.addView(thumb, slotCell(slot, size, size * 4 / 3));
        }
        page.addView(grid);
        page.addView(message);
        page.addView(button("Исправить", () -> revise(record)));
        page.addView(button("К истории", () -> {
            historyRecord = null;
            show("history");
        }));
        if (missing) fetchPhotos(record);
        return scroll(page);
    }

    /** Brings back photo files that are gone from the phone, checked against their stored hash. */
    void fetchPhotos(JSONObject record) {
        // Each missing file is downloaded to its stored path with its stored hash. The record is
        // re-shown only if it is still open and not zoomed.
        say("Загружаем фото с сервера…");
        work.execute(guard(() -> {
            JSONObject state = Store.read(this);
            JSONArray photos = Store.array(record, "photos");
            for (int slot = 0; slot < photos.length(); slot++) {
                JSONObject photo = photos.getJSONObject(slot);
                File file = new File(photo.getString("path"));
                if (!file.isFile()) Api.download(state, "/v1/captures/" + record.getString("id")
                        + "/photos/" + slot, file, photo.getString("sha256"));
            }
            main.post(() -> {
                if ("history".equals(screen) && historyRecord == record && !zoomed) show("history");
            });
        }));
    }

    void revise(JSONObject record) {
        // Opens the revision draft and goes to its review, which show keeps returning to until it
        // is submitted.
        try {
            CaptureDraft.revise(this, record);
            historyRecord = null;
            review(record.getString("task_id"));
        } catch (Exception error) {
            say(words(error));
        }
    }

    // ---- Shooting test ------------------------------------------------------------------------

    private View shootingTest(LinearLayout page) {
        // The rack comes from a scan or typed value; the distance and the three variants act on
        // it.
        JSONObject state = Store.read(this);
        page.addView(title("Тест съёмки A/B/C"));
        page.addView(text(testRack.isEmpty() ? "Отсканируйте или введите стеллаж" : "Стеллаж " + testRack, 16));
        // ShootingTest.rack throws IllegalArgumentException for a value it does not accept, and
        // its message is shown.
        barcode = new BarcodeInput(this, value -> {
            try {
                testRack = ShootingTest.rack(value);
                show("shooting_test");
            } catch (IllegalArgumentException error) {
                say(error.getMessage());
            }
        }, value -> { });
        page.addView(barcode);
        barcode.enableAnyRackAutoSubmit(() -> "shooting_test".equals(screen));
        LinearLayout distances = row();
        for (double distance : new double[]{0.60, 0.75, 0.90}) {
            Button choice = button((int) Math.round(distance * 100) + " см", () -> {
                testDistance = distance;
                show("shooting_test");
            });
            // The comparison is exact. The values come from these literals or from state, so a
            // stored distance outside the three highlights none.
            if (distance == testDistance) choice.setTypeface(Typeface.DEFAULT_BOLD);
            choice.setSelected(distance == testDistance);
            distances.addView(choice);
        }
        page.addView(distances);
        page.addView(message);
        if (!testRack.isEmpty()) {
            page.addView(button("Новый тест", () -> {
                try {
                    ShootingTest.newPair(this, testRack, testDistance);
                    show("shooting_test");
                } catch (Exception error) {
                    say(words(error));
                }
            }));
            JSONObject pair = ShootingTest.selected(state, testRack);
            if (pair.has("id")) page.addView(text("Расстояние теста: "
                    + Math.round(pair.optDouble("distance_m") * 100) + " см", 14));
            String[] names = {"A · пунктир по образцу", "B · с одной точки по углам", "C · низ с высоты 60 см"};
            for (int i = 0; i < 3; i++) {
                // VARIANTS and names are matched by index; each button starts its variant at the
                // current distance.
                String variant = ShootingTest.VARIANTS[i];
                page.addView(text(names[i] + ": " + ShootingTest.statusText(state, pair, variant), 15));
                page.addView(button("Снять " + variant, () -> beginTest(variant)));
            }
        }
        page.addView(button("На главную", () -> show("home")));
        return scroll(page);
    }

    void beginTest(String variant) {
        try {
            // The test task's draft opens at its next empty slot, like a normal rack.
            JSONObject task = ShootingTest.begin(this, testRack, variant, testDistance);
            String id = task.getString("id");
            openCamera(id, Store.count(Store.draft(Store.read(this), id)), false);
        } catch (Exception error) {
            say(words(error));
        }
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private Runnable guard(Job job) {
        // Clears busy and shows the error on the main thread, or returns to sign-in on a 401.
        // Success leaves busy alone; none of the guarded jobs set it.
        return () -> {
            try {
                job.run();
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (error instanceof Api.Failure && ((Api.Failure) error).code == 401) requireLogin();
                    else say(words(error));
                });
            }
        };
    }

    /** Store.edit wraps a refused change; the cause carries the words for the worker. */
    static String words(Throwable error) {
        // Server failures pass their message through unchanged.
        if (error instanceof Api.Failure) return error.getMessage();
        // An IllegalStateException with a described cause is unwrapped to the words of that cause.
        if (error instanceof IllegalStateException && error.getCause() != null
                && error.getCause().getMessage() != null) return words(error.getCause());
        // An IOException whose message has no Cyrillic letters is reported as a connection
        // problem. A message like "timeout" becomes the generic text, while a message in Russian
        // passes through. ProtocolFailure is excluded.
        if (error instanceof IOException && !(error instanceof UploadQueue.ProtocolFailure)
                && (error.getMessage() == null || !error.getMessage().matches(".*[А-Яа-яЁё].*")))
            return "Нет связи с сервером. Проверьте адрес и сеть.";
        // Without a message, the class name is shown.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /**
     * Writes to the current screen's line; does nothing before the first show.
     */
    void say(String value) {
        if (message != null) message.setText(value);
    }

    /**
     * Converts dp to pixels; 12 dp at density 2.0 gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Pages get 12 dp of padding on all sides.
        layout.setPadding(dp(12), dp(12), dp(12), dp(12));
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private ScrollView scroll(View content) {
        // Every page scrolls so long screens fit small displays; the camera page is returned
        // without this wrapper.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    private TextView title(String value) {
        TextView view = text(value, 20);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Size is in sp, the TextView default unit.
     */
    private TextView text(String value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private EditText field(String hint, String value, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setInputType(type);
        view.setSingleLine(true);
        view.setContentDescription(hint);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        // Labels keep their case.
        view.setAllCaps(false);
        view.setOnClickListener(v -> action.run());
        return view;
    }
}
