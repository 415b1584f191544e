/*
 * Every test starts from a reseeded backend, an empty XSystem.data and a fresh MainActivity. It
 * then drives screens on the main looper while network replies arrive on other threads. waitFor,
 * settle and confirm alternate short sleeps with idling the looper, so those replies get handled.
 * The static helpers find views by type or text, read started intents and answer dialogs, while
 * login and otherHost let a test act as a member or talk to its own server.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement of stubs/server, started in this
 * process and reseeded before each test. All tests share one sandbox, and so one backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    /** The app as it starts, which every other screen is joined from. */
    MainActivity main;

    @Before
    public void startApp() throws Exception {
        Backend.start();
        XSystem.data.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps a static cache of path settings per authority that would outlive this
        // test's application, so it is emptied.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PayTask.answerPaid(false);
        // UpdateManager's shared instance is dropped so a version dialog's state doesn't carry
        // into the next test.
        UpdateManager.updateManager = null;
        // The app must start after data is cleared, because onCreate puts API_URL and the WeChat
        // keys back.
        main = start();
    }

    /**
     * Waits until the backend has answered every request the screens sent and the replies are
     * handled: after each test, so that none reaches the next test's screens or its reset host,
     * and within a test that checks what came of them.
     */
    @After
    public void settle() throws InterruptedException {
        // The loop ends once two reads 150 ms apart agree and every begun request has ended. The
        // starting -1 and -2 force at least one round. Reading 3 and 2 means a request is still
        // open; a later round that reads 3 and 3 twice stops the loop. After 100 rounds, about 15
        // seconds, it returns without failing.
        for (int i = 0, begun = -1, ended = -2; i < 100 && (begun != ended || begun != Backend.begun.get() || ended != Backend.ended.get()); i++) {
            begun = Backend.begun.get();
            ended = Backend.ended.get();
            Thread.sleep(150);
            idle();
        }
    }

    /** Logs the member in on the backend and saves the login as LoginActivity does. */
    static String login(String phone) throws Exception {
        String token = Backend.token(phone);
        // MainActivity reads this file through Cache as LOGIN_INFO when it next starts; the data
        // entries below reach the MainActivity already running.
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // With no params the extra is an empty array, and a null among them reaches the screen as
        // null.
        intent.putExtra("params", params);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, with the intent it was given. */
    static Intent started(Activity from) {
        // Unlike peekNextStartedActivity, this takes the intent off the record, so a repeat call
        // won't return it again.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return next;
    }

    /** The nav bar's views: 0 its title, then its left and right icons. */
    static View nav(Activity activity, int index) {
        return find(activity.getWindow().getDecorView(), UI.Nav.class).getChildAt(index);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, checking the root before each child's subtree in order, and
        // returns the first match or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Makes the Alipay app resolvable, the host's part of an Alipay sign-in. */
    static void installAlipay() {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "com.alipay.mobile.quinox.SchemeLauncherActivity";
        // Only the VIEW intent for this alipays URI is made resolvable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    /**
     * Another host on this machine: it answers every request with reply, sent in chunks with no
     * length and a cookie of its own, and keeps the last request's "cookie" header and "body".
     */
    static NanoHTTPD otherHost(byte[] reply, Map<String, String> last) throws IOException {
        NanoHTTPD host = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    // A missing content-length reads as an empty body. serve can't throw a checked
                    // exception, so a read failure is rethrown unchecked. A request without a
                    // cookie header is stored as the text null.
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    last.put("body", new String(body, StandardCharsets.UTF_8));
                    last.put("cookie", String.valueOf(session.getHeaders().get("cookie")));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                Response r = newChunkedResponse(Response.Status.OK, null, new ByteArrayInputStream(reply));
                r.addHeader("Set-Cookie", "other=1; Path=/");
                return r;
            }
        };
        host.start();
        return host;
    }

    static void idle() {
        // Runs the tasks now queued on the main looper; this is how replies posted from network
        // threads get handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as replies from the backend come in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 400 rounds of 25 ms, about 10 seconds, and then one last check decides the
        // assert.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static TextView text(View root, String text) {
        // The whole text must match. contentEquals works with any CharSequence the view holds, and
        // the depth-first search returns the first hit.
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
        // Returns the most recent dialog shown, which may already be dismissed; this is why
        // callers check isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog with this title and presses its positive button. */
    static void confirm(String title) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().isShowing() && title.contentEquals(shadowOf(dialog()).getTitle()));
        // The idle after the press runs whatever the button's handler posted.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
