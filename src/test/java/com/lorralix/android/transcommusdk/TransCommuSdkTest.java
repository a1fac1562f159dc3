/*
 * Drives the SDK's main, login and translate screens under Robolectric against a local server that
 * is seeded again before each test with two applications, one user, three strings and two
 * proposals. Each test launches an activity with the intent extras its caller would send, then
 * clicks views by numeric id. It reads results from views, started-activity intents, dialogs and
 * the server's stored data. Loading, logging in and submitting finish asynchronously, so the
 * helpers poll. waitFor idles the main looper and retries a condition, and waitForMessage waits
 * for the message dialog and dismisses it so that later dialogs can be found.
 */
package com.lorralix.android.transcommusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorralix.android.transcommusdk.storage.TransCommuStorage;
import com.lorralix.java.transcommusdk.TransCommuClient;
import com.lorralix.java.transcommusdk.TransCommuTestServer;
import com.lorralix.java.transcommusdk.models.Translation;
import com.lorralix.java.transcommusdk.models.TranslationStringValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** T1–T4: the TransCommu SDK's screens against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransCommuSdkTest {

    /**
     * Recreated by startServer and stopped by stopServer around every test, so data one test adds,
     * such as a proposal or a new user, never reaches another.
     */
    private TransCommuTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TransCommuTestServer().start();
        // The base URL goes into the client's system property before any activity is built, and
        // stopServer clears it so it does not outlive the test.
        System.setProperty(TransCommuClient.SERVER_PROPERTY, server.baseUrl());
        Translation english = new Translation(1, "en", "English");
        // budget offers Spanish (id 2) and German (id 3) as targets from English (id 1), while
        // open offers only Spanish; the two also differ in their boolean flag.
        server.addApplication("budget", false, new Translation[]{english},
                new Translation[]{new Translation(2, "es", "Español"), new Translation(3, "de", "Deutsch")});
        server.addApplication("open", true, new Translation[]{english}, new Translation[]{new Translation(2, "es", "Español")});
        server.addUser("alice", "secret1", "alice@example.org", "Alice", "A");
        // Both applications get the same data. Strings 10 and 11 have only an English value,
        // string 12 also has a Spanish one, and string 10 carries two Spanish proposals: one by
        // the seeded user and one by another user. With Spanish as target, the translate screen
        // steps through strings 10 and 11 only.
        for (String code : new String[]{"budget", "open"}) {
            server.addString(code, 10, 1, "Hello", "greeting");
            server.addString(code, 11, 1, "Goodbye", "");
            server.addString(code, 12, 1, "Thanks", "");
            server.addString(code, 12, 2, "Gracias", "");
            server.addProposal(code, 10, 2, "Hola", "mine", "alice");
            server.addProposal(code, 10, 2, "Buenas", "theirs", "carol");
        }
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(TransCommuClient.SERVER_PROPERTY);
    }

    /** T1: the languages load, Go starts the translation of the chosen pair, log out clears the user. */
    @Test
    public void languagesLoadAndGoStartsTranslation() throws Exception {
        // Stored credentials make the main screen show the logged-in line and let Go open the
        // translate screen directly.
        storage().setUserCredentials("alice", "secret1");
        TransCommuActivity main = startMain("budget");
        Spinner target = (Spinner) main.findViewById(4);
        assertEquals("English", ((Spinner) main.findViewById(2)).getSelectedItem());
        // budget has two targets, so the target spinner holds two items; selecting index 1 below
        // picks German, which is why the target id expected is 3.
        assertEquals(2, target.getCount());
        assertEquals("Logged in as alice", text(main, 7));
        target.setSelection(1);

        main.findViewById(8).performClick();
        // getNextStartedActivityForResult removes the start it returns, so the later call after
        // logging out sees only the login launch.
        ShadowActivity.IntentForResult translate = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TranslateActivity.class.getName(), translate.intent.getComponent().getClassName());
        assertEquals(1, translate.intent.getIntExtra("SourceTranslationId", 0));
        assertEquals(3, translate.intent.getIntExtra("TargetTranslationId", 0));
        assertEquals("budget", translate.intent.getStringExtra("ApplicationCode"));

        // View 5 logs out: the logged-in area (view 6) hides and the stored credentials are
        // removed, so Go then opens the login screen with reason 1 instead of translating.
        main.findViewById(5).performClick();
        assertEquals(View.GONE, main.findViewById(6).getVisibility());
        assertNull(storage().getUserCredentials());
        main.findViewById(8).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("LoginReason", 0));
    }

    /** T2: login with wrong and good credentials, create an account (too short a name refused), skip. */
    @Test
    public void loginCreateAccountAndSkip() throws Exception {
        // No credentials are stored here, so Go on the open application asks for login with reason
        // 2.
        TransCommuActivity main = startMain("open");
        main.findViewById(8).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("LoginReason", 0));

        // All three LoginActivity instances are built from the same request intent, so each acts
        // as an answer to that one request.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        type(login, 2, "alice");
        type(login, 3, "wrong");
        login.findViewById(4).performClick();
        // A rejected login leaves the screen open, and waitForMessage has already dismissed the
        // error, so the second attempt starts on a clear screen.
        assertEquals("Invalid username and password. Please check your credentials.", waitForMessage());
        assertFalse(login.isFinishing());
        type(login, 3, "secret1");
        login.findViewById(4).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice", storage().getUserCredentials().getUsername());

        LoginActivity create = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The create-account fields are views 8 to 11 and its button is view 14. "bob" has three
        // characters, below the five required, and is refused. "bobby1" has six, so it creates the
        // user on the server and becomes the stored user.
        type(create, 8, "bob");
        type(create, 9, "pass55");
        type(create, 10, "pass55");
        type(create, 11, "bob@example.org");
        create.findViewById(14).performClick();
        assertEquals("Username must be between 5 and 20 characters long.", waitForMessage());
        type(create, 8, "bobby1");
        create.findViewById(14).performClick();
        waitFor(() -> create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertNotNull(server.getUser("bobby1"));
        assertEquals("bobby1", storage().getUserCredentials().getUsername());

        // Credentials are removed first so that Skip runs with no stored user.
        storage().deleteUserCredentials();
        LoginActivity skip = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        skip.findViewById(5).performClick();
        // Skip returns result code 1, not RESULT_OK, and feeding that code back to the main screen
        // still starts the translate screen.
        assertEquals(1, shadowOf(skip).getResultCode());
        shadowOf(main).receiveResult(request.intent, 1, null);
        Intent translate = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
    }

    /** T3: step through the pending strings, view own and others' translations, submit one. */
    @Test
    public void stepViewAndSubmitTranslations() throws Exception {
        storage().setUserCredentials("alice", "secret1");
        TranslateActivity translate = startTranslate("budget");
        // The first pending string is 10: view 6 shows its description and view 8 shows its
        // English value.
        assertEquals("greeting", text(translate, 6));
        assertEquals("Hello", text(translate, 8));
        // Views 3 and 4 open a dialog with the user's own proposal and with another user's
        // proposal; shownTranslation reads that dialog and closes it.
        translate.findViewById(3).performClick();
        assertEquals("Hola", shownTranslation());
        translate.findViewById(4).performClick();
        assertEquals("Buenas", shownTranslation());

        // With two pending strings, view 16 moves 10 → 11 → 10, and view 13 from 10 also lands on
        // 11, so both directions wrap. String 11 has an empty description, shown as placeholder
        // text, and no proposals, so view 12 is hidden.
        translate.findViewById(16).performClick();
        assertEquals("Goodbye", text(translate, 8));
        assertEquals("No description available", text(translate, 6));
        assertEquals(View.GONE, translate.findViewById(12).getVisibility());
        translate.findViewById(16).performClick();
        assertEquals("Hello", text(translate, 8));
        translate.findViewById(13).performClick();
        assertEquals("Goodbye", text(translate, 8));

        // Submit stays disabled until text is typed into view 9.
        assertFalse(translate.findViewById(2).isEnabled());
        type(translate, 9, "Adiós");
        type(translate, 19, "farewell");
        translate.findViewById(2).performClick();
        // After a submit the screen moves to the next pending string, which wraps back to Hello.
        waitFor(() -> "Hello".equals(text(translate, 8)));
        // String 11 had no proposals before, so exactly one now exists, holding the typed value,
        // the description and the logged-in username.
        TranslationStringValue[] stored = server.getProposals("budget", 11, 2);
        assertEquals(1, stored.length);
        assertEquals("Adiós", stored[0].getValue());
        assertEquals("farewell", stored[0].getDescription());
        assertEquals("alice", stored[0].getUsername());
    }

    /** A refused anonymous submission logs in and then sends. */
    @Test
    public void loginFromTheTranslateScreen() throws Exception {
        // No credentials are stored, so submitting asks for login with reason 3 instead of
        // sending.
        TranslateActivity translate = startTranslate("budget");
        type(translate, 9, "Hola a todos");
        translate.findViewById(2).performClick();
        // The login request is started asynchronously, so it is polled for rather than read at
        // once.
        ShadowActivity.IntentForResult request = waitForStart(translate);
        assertEquals(3, request.intent.getIntExtra("LoginReason", 0));
        logInAsAlice(translate, request);
        // After login the held submission is sent: string 10's proposals grow from 2 to 3, and the
        // new last one belongs to the logged-in user.
        waitFor(() -> server.getProposals("budget", 10, 2).length == 3);
        assertEquals("alice", server.getProposals("budget", 10, 2)[2].getUsername());
    }

    /** The Login button only logs in, and shows the current string again for the new user. */
    @Test
    public void loginButtonShowsTheStringForTheNewUser() throws Exception {
        TranslateActivity translate = startTranslate("budget");
        type(translate, 9, "Hola a todos");
        // Without a user, view 12 is hidden even for string 10, which has proposals.
        assertEquals(View.GONE, translate.findViewById(12).getVisibility());
        translate.findViewById(21).performClick();
        logInAsAlice(translate, shadowOf(translate).getNextStartedActivityForResult());
        // After the Login button, the same string is loaded again for the new user, so the own and
        // others' proposals appear.
        translate.findViewById(3).performClick();
        assertEquals("Hola", shownTranslation());
        translate.findViewById(4).performClick();
        assertEquals("Buenas", shownTranslation());
        // The pause gives any submission that the login could have triggered time to reach the
        // server. The count staying at 2 and the screen staying on Hello show that the typed text
        // was not sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", text(translate, 8));
        assertEquals(2, server.getProposals("budget", 10, 2).length);
    }

    /** Strings that failed to load: previous, next, submit and a login from the Login button leave the screen as it is. */
    @Test
    public void buttonsAfterAFailedLoad() throws Exception {
        // The unknown application code makes loading fail with the not-found message.
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, translateIntent("unknown")).setup().get();
        assertEquals("Application not found on TransCommu servers.", waitForMessage());
        translate.findViewById(13).performClick();
        translate.findViewById(16).performClick();
        type(translate, 9, "Hola");
        translate.findViewById(2).performClick();
        translate.findViewById(21).performClick();
        // A successful login result is fed straight back into the screen, without building a login
        // screen.
        shadowOf(translate).receiveResult(shadowOf(translate).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // None of the clicks filled the empty string view or closed the screen.
        assertEquals("", text(translate, 8));
        assertFalse(translate.isFinishing());
    }

    /** T4: under a Spanish locale the screens speak Spanish. */
    @Test
    @Config(qualifiers = "es")
    public void spanishTexts() throws Exception {
        // The es qualifier selects Spanish resources for this whole test, so labels and the login
        // error message come out in Spanish.
        TransCommuActivity main = startMain("open");
        assertEquals("Me gustaría traducir desde el:", text(main, 1));
        assertEquals("¡Ir!", text(main, 8));
        main.findViewById(8).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        assertEquals("Saltar", text(login, 5));
        type(login, 2, "alice");
        type(login, 3, "wrong");
        login.findViewById(4).performClick();
        assertEquals("Nombre de usuario y contraseña inválidos. Por favor, verifique sus credenciales.", waitForMessage());
    }

    /**
     * Answers a login request raised by the translate screen. It logs in with the seeded user's
     * valid password, waits for the login screen to finish, then passes that screen's own result
     * code back to the translate screen.
     */
    private void logInAsAlice(TranslateActivity translate, ShadowActivity.IntentForResult request) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        type(login, 2, "alice");
        type(login, 3, "secret1");
        login.findViewById(4).performClick();
        waitFor(() -> login.isFinishing());
        shadowOf(translate).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
    }

    private static TransCommuStorage storage() {
        // Builds a new storage object on the test application context on each call.
        return new TransCommuStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the main screen for an application code and returns once the target spinner has an
     * adapter, that is, once the language list has loaded.
     */
    private static TransCommuActivity startMain(String code) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransCommuActivity.class);
        intent.putExtra("ApplicationCode", code);
        TransCommuActivity main = Robolectric.buildActivity(TransCommuActivity.class, intent).setup().get();
        waitFor(() -> ((Spinner) main.findViewById(4)).getAdapter() != null);
        return main;
    }

    /** Starts TranslateActivity with the extras TransCommuActivity's Go gives it (T1), English into Spanish. */
    private static TranslateActivity startTranslate(String code) throws Exception {
        // Returns only after view 8 shows non-empty text, meaning the first pending string has
        // loaded.
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, translateIntent(code)).setup().get();
        waitFor(() -> text(translate, 8).length() > 0);
        return translate;
    }

    private static Intent translateIntent(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class);
        // Source 1 (English) and target 2 (Spanish) match the translation ids seeded in
        // startServer.
        intent.putExtra("SourceTranslationId", 1);
        intent.putExtra("TargetTranslationId", 2);
        intent.putExtra("ApplicationCode", code);
        return intent;
    }

    private static String shownTranslation() {
        // Idling first lets the dialog opened by the preceding click be shown; its view 7 is read
        // and the dialog is then dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String value = ((TextView) dialog.findViewById(7)).getText().toString();
        dialog.dismiss();
        return value;
    }

    /** Waits for the message dialog that follows a progress dialog, closes it and returns its text. */
    private static String waitForMessage() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may still be the
        // progress one; the wait continues until a showing, non-progress dialog is the latest.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the positive button closes the message, and idling runs the work that the click
        // posts to the main thread.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static ShadowActivity.IntentForResult waitForStart(Activity activity) throws Exception {
        // A one-element array carries the result out of the lambda. Because
        // getNextStartedActivityForResult removes what it returns, the value must be kept from the
        // polling call that first sees it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds with a 20 ms sleep give about five seconds plus idle time. Each round
        // first runs queued main-thread tasks so that results posted from background work arrive
        // before the check. A condition already true returns before any sleep.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
