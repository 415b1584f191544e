package com.norvirel.app.norvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.solveza.android.xframe.XSystem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement of stubs/server, started in this
 * process and reseeded before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    @Before
    public void startBackend() throws Exception {
        Backend.start();
        XSystem.data.clear();
        XSystem.windowScale = 1;
        Common.lastContext = null;
        PayTask.answerPaid(false);
    }

    /** Logs the member in on the backend and saves the login as LoginActivity does. */
    static String login(String phone) throws Exception {
        String token = Backend.token(phone);
        File saved = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "xframe/LOGIN_INFO");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), ("{\"username\":\"" + phone + "\",\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
        XSystem.data.put("login.username", phone);
        XSystem.data.put("login.token", token);
        return token;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Starts a screen the way XSystem.pushActivity does, with its "params". */
    static <T extends Activity> T open(Class<T> screen, String... params) {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("params", params);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as replies from the backend come in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog with this title and presses its positive button. */
    static void confirm(String title) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().isShowing() && title.contentEquals(shadowOf(dialog()).getTitle()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
