/*
 * Base for flow tests that drive the real app under Robolectric. Before each test, a fresh capture
 * server gets its own temporary data directory and is prepared the way Start does it, and the
 * camera shadow is reset. Tests then launch MainActivity and work it only through what is visible:
 * they find views by the text or hint they show, click, type, and feed scanner keystrokes. Every
 * wait runs the main looper until a condition holds or 30 seconds pass. After each test the
 * activity is torn down before the server stops.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uz.daymarket.rackcapture.device.ShadowImageCapture;
import uz.daymarket.rackcapture.server.CaptureServer;

/** Runs the app as the start does, against the server stand-in, and works its screens by their words. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {
    CaptureServer server;
    /**
     * Set only by launch(), so it stays null in a test that never launched the activity, and
     * stopAll checks for that.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server URL is stored in the app's settings here, before any launch, so the activity
        // finds it when it starts.
        server = Start.prepare(Files.createTempDirectory("rack-server"));
        ShadowImageCapture.reset();
    }

    @After
    public void stopAll() throws Exception {
        // Takes the activity through pause, stop and destroy, in that order, before the server
        // goes away.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    JSONObject state() {
        return Store.read(activity);
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Start.waitUntil idles the main looper, checks the condition, and sleeps 20 ms between
        // checks; after 30 s it throws an AssertionError.
        Start.waitUntil(condition, 30_000);
    }

    void awaitText(String words) throws InterruptedException {
        try {
            await(() -> find(words) != null);
        } catch (AssertionError missing) {
            // Replaces the bare timeout with every visible text on screen, each followed by " | ",
            // so a failure shows what the screen held instead.
            throw new AssertionError("«" + words + "» не видно; на экране: " + texts(activity.getWindow().getDecorView()));
        }
    }

    private static String texts(View view) {
        // A shown TextView adds its text and ends the branch; hidden views add nothing.
        if (view instanceof TextView && view.isShown()) return ((TextView) view).getText() + " | ";
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.append(texts(((ViewGroup) view).getChildAt(i)));
        return result.toString();
    }

    /** The first view whose text or hint contains the words. */
    <T extends View> T find(String words) {
        return find(activity.getWindow().getDecorView(), words);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(View view, String words) {
        // Only shown views can match, and the match is a substring test, so the first shown view
        // in depth-first order whose text or hint contains the words wins, even if its label is
        // longer.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // The hint is checked so empty input fields can be found by their placeholder, such as
            // "Логин".
            if (text.getText().toString().contains(words)
                    || text.getHint() != null && text.getHint().toString().contains(words)) return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private <T extends View> T find(View view, Class<T> type) {
        // isInstance also matches subclasses, and the root is tested before its children.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void click(String words) throws InterruptedException {
        awaitText(words);
        // A view can be visible yet disabled; the view is looked up again on every poll, since the
        // tree may change between polls.
        await(() -> find(words).isEnabled());
        View view = find(words);
        // performClick returns false when the view has no click listener, and the assertion then
        // fails with the words as its message.
        assertTrue(words, view.performClick());
        // An always-true condition with zero time runs one pass of the main looper, so work the
        // click posted runs before the next step.
        Start.waitUntil(() -> true, 0);
    }

    void type(String hint, String value) {
        // Unchecked generic cast: if the first match for the hint is not an EditText, this throws
        // ClassCastException. Unlike click, it does not wait for the field to appear.
        EditText field = find(hint);
        field.setText(value);
    }

    /** A hardware scanner types the code into the activity and ends it with Enter. */
    void scan(String code) throws InterruptedException {
        // The virtual keyboard map turns each character into key down and up events, with shift
        // added where needed, as a hardware scanner would send them; the Enter down/up pair then
        // ends the code.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
            activity.dispatchKeyEvent(event);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Start.waitUntil(() -> true, 0);
    }

    static File shot(String name) {
        // If rack.camera.shots is unset, the null parent makes the file just the name, resolved
        // against the working directory.
        return new File(System.getProperty("rack.camera.shots"), name);
    }

    /** Signs in as ivan, takes row M1.01 and lands on its first rack. */
    void takeRow() throws Exception {
        launch();
        signIn("ivan", "rack-1111");
        click("Выбрать ряд");
        // The whole label must match, free count included, so this only finds the row while all 6
        // of its places are free.
        click("M1.01 · свободно 6 из 6");
        awaitText("Стеллаж M1.01.01");
    }

    /** Presses the shutter for each slot from the given one and waits for the screen after it. */
    void shoot(String rack, int from, String after) throws Exception {
        // Slots run from 0 to 3, and the label counts from 1: with from = 1, the first wait is for
        // "кадр 2 из 4".
        for (int slot = from; slot < 4; slot++) {
            awaitText(rack + " · кадр " + (slot + 1) + " из 4");
            click("Снять");
        }
        awaitText(after);
    }

    JSONObject serverState() throws Exception {
        // Each call parses a fresh snapshot of the server's state.
        return new JSONObject(server.stateJson());
    }

    void signIn(String login, String password) throws InterruptedException {
        type("Логин", login);
        type("Пароль", password);
        click("Войти");
    }
}
