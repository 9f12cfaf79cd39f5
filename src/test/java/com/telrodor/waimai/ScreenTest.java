/*
 * Each test gets a new StandInServer, both server addresses pointed at it, no session cookie and a
 * fresh LoginActivity, and the server is stopped afterwards. Screens are built from the intents
 * that LoginActivity's clicks start. The await helpers pump the main looper because retrofit and
 * RongIM deliver their callbacks there.
 */
package com.telrodor.waimai;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.telrodor.waimai.activity.LoginActivity;
import com.telrodor.waimai.utils.Global;
import com.telrodor.waimai.utils.WaiMaiApplication;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

// Starts the server stand-in and the app at LoginActivity; the screens are opened from its buttons.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected StandInServer server;
    protected LoginActivity login;

    @Before
    public void startApp() throws Exception {
        server = new StandInServer();
        // Set before any screen runs; both clients read these addresses each time they are built.
        Global.api_url = server.url();
        Global.wechat_url = server.url();
        // Static, so without this a previous test's cookie would reach a new server that knows
        // none of its sessions.
        WaiMaiApplication.cookieStore = null;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected <T extends Activity> T open(int button, Class<T> screen) {
        login.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    protected static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    // idles the main looper, where retrofit answers, until there is a value, within 10 s
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep; the sleep lets HTTP replies arrive on
        // background threads before the next idle runs their callbacks.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if nothing appeared; the supplier is called again here, so it must keep
        // giving the same value.
        assertNotNull(value.get());
        return value.get();
    }

    // the latest toast, cleared for the next one
    protected static String awaitToast() throws InterruptedException {
        String toast = await(() -> ShadowToast.getTextOfLatestToast());
        // Reset so that the next awaitToast waits for a new toast instead of returning this one
        // again.
        ShadowToast.reset();
        return toast;
    }

    protected static String awaitDialog(String message) throws InterruptedException {
        return await(() -> {
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Matches only a showing ProgressDialog with exactly this message, so an earlier
            // dialog with another message keeps the wait going; any other kind of dialog makes the
            // cast throw.
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage()) ? message : null;
        });
    }
}
