/*
 * Base for the app's Robolectric tests. Each test gets its own gateway server on a free port, with
 * accounts read from a file, and drives screens through small helpers. AsyncTasks run at once on
 * the calling thread, so a click makes its network call inline, and idle then runs the main-thread
 * work that call posted, such as onPostExecute and its dialogs. Helpers that open a screen build
 * it from the intent the previous screen started.
 */
package in.co.pelnelia.bulksms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import gateway.SmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Path;

/** Runs the app under Robolectric against the gateway stand-in, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    SmsGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the server take any free port; host() reads the port it got.
        gateway = new SmsGateway(0, Path.of("stubs/gateway/accounts.txt"));
        // Runs each AsyncTask body synchronously instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    String host() {
        return "localhost:" + gateway.port();
    }

    /** Login, started as Android starts it, with the host, ID and password typed in. */
    ActivityController<Login> login(String id, String pwd) {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        type(login, R.id.editHostName, host());
        type(login, R.id.editUserID, id);
        type(login, R.id.editPassword, pwd);
        return controller;
    }

    /** Logs in from Login and opens the screen that it starts. */
    ActivityController<SendSMS> sendSMS(String id, String pwd) {
        Login login = login(id, pwd).get();
        click(login, R.id.btnLogin);
        return Robolectric.buildActivity(SendSMS.class, started(login)).setup();
    }

    static Intent started(Activity activity) {
        // Robolectric removes the intent from its queue as it returns it, so a second call gives
        // the next intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // Drains the main looper so that work posted in response to the typing runs before the
        // test reads the screen.
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the newest dialog's positive button. */
    static void ok() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message of the newest dialog, which is then closed. */
    static String message() {
        AlertDialog dialog = latest();
        // String.valueOf turns a missing message into the text null. The dialog is closed so the
        // screen is ready for the next step.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        idle();
        return message;
    }
}
