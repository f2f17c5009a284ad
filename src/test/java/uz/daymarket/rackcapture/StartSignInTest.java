/*
 * Drives the start and sign-in screens through AppFlow (launch, find, click, signIn, awaitText)
 * and checks the stored state after each step. The server is expected to accept ivan with
 * rack-1111 and olga with rack-2222, and to reject other passwords.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;

public class StartSignInTest extends AppFlow {
    @Test
    public void startShowsSetupAndSchedulesRecovery() throws Exception {
        launch();
        assertNotNull(find("Войти"));
        // The server field comes prefilled with the test server's URL.
        assertEquals(server.url(), ((android.widget.EditText) find("Адрес сервера")).getText().toString());
        JSONObject state = state();
        assertTrue(state.optBoolean("mvp_v2"));
        assertEquals(32, state.optInt("installed_version_code"));
        // Starting the app enqueues exactly one unique work named rack-recovery.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("rack-recovery").get().size());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenLandsHome() throws Exception {
        launch();
        click("Войти");
        assertNotNull(find("Заполните адрес сервера, логин и пароль"));
        signIn("ivan", "wrong");
        awaitText("Неверный логин или пароль");
        // A failed login stores no token; optString returns an empty string when the key is
        // absent.
        assertTrue(state().optString("token").isEmpty());
        signIn("ivan", "rack-1111");
        awaitText("Выбрать ряд");
        JSONObject state = state();
        assertEquals("w-1", state.getString("worker_id"));
        assertEquals("Иван Петров", state.getString("name"));
        assertFalse(state.getString("token").isEmpty());
        assertFalse(state.getString("device").isEmpty());
        assertNotNull(find("Иван Петров · ivan"));
    }

    @Test
    public void anotherWorkerIsRefusedWhileWorkIsOnThePhone() throws Exception {
        launch();
        signIn("ivan", "rack-1111");
        awaitText("Выбрать ряд");
        // A queued item plus auth_required makes a session that needs a new login while work is
        // still on the phone; show("setup") then opens the sign-in screen.
        Store.edit(activity, s -> s.put("queue", new org.json.JSONArray().put(new JSONObject().put("id", "q"))));
        Store.edit(activity, s -> s.put("auth_required", true));
        activity.show("setup");
        assertNotNull(find("Нужен повторный вход"));
        signIn("olga", "rack-2222");
        awaitText("На телефоне есть работа другого сотрудника");
        // The refused login leaves the first worker's id stored.
        assertEquals("w-1", state().getString("worker_id"));
    }
}
