/*
 * Covers the settings, real-name and avatar screens, each opened directly with string params.
 * value() reads a row's value view through its UI.Line parent. type() fills a row's edit dialog
 * and confirms it. Most checks compare what the screens hand back in their result intent with what
 * the backend maps recorded.
 */
package com.norvirel.app.norvirel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the real-name check and the avatar, as the me tab opens them. */
public class SettingsTest extends Host {
    /**
     * Expects the label to sit directly inside a UI.Line; any other parent throws
     * ClassCastException here.
     */
    static TextView value(Activity screen, String row) {
        return ((UI.Line) text(screen, row).getParent()).getValue();
    }

    @Test
    public void settingsShowAndClearTheCacheAndMarkTheRealNameCheck() throws Exception {
        // Writes 4096 bytes into the cache directory so the size shown before clearing is not
        // "0K".
        Files.write(new File(main.getCacheDir(), "page.html").toPath(), new byte[4096]);
        // A null param means no ID number, so the real-name row starts unmarked, unlike the logout
        // test below.
        SettingActivity settings = open(SettingActivity.class, (String) null);
        assertNotEquals("0K", value(settings, "清除缓存").getText().toString());
        ((View) text(settings, "清除缓存").getParent()).performClick();
        // The cache is cleared only after the confirmation, and then the size reads "0K".
        confirm("确认操作");
        assertEquals("0K", value(settings, "清除缓存").getText().toString());

        ((View) text(settings, "实名认证").getParent()).performClick();
        Intent verify = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The ID number in VerifyActivity's callback marks the row and is passed on as the
        // settings screen's own "callback" result.
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("callback", "110101200001010011"));
        assertEquals("已实名", value(settings, "实名认证").getText().toString());
        assertEquals("110101200001010011", shadowOf(settings).getResultIntent().getStringExtra("callback"));
    }

    @Test
    public void logoutClearsTheLoginAndAnswersTwo() throws Exception {
        String token = login("13800000001");
        SettingActivity settings = open(SettingActivity.class, "110101199001011234");
        assertEquals("已实名", value(settings, "实名认证").getText().toString());
        text(settings, "退出登录").performClick();
        waitFor(settings::isFinishing);
        // Result code 2 is the one that makes the me tab switch to home; logout also empties
        // LOGIN_INFO and removes the token from the backend.
        assertEquals(2, shadowOf(settings).getResultCode());
        assertFalse(Common.isLogined());
        assertEquals("", Cache.get("LOGIN_INFO"));
        assertNull(Backend.tokens.get(token));
    }

    /**
     * Needs a row whose tap opens a dialog with one EditText; the confirm button title is "修改"
     * followed by the row's label.
     */
    static void type(Activity screen, String row, String typed) throws InterruptedException {
        ((View) text(screen, row).getParent()).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText(typed);
        confirm("修改" + row);
    }

    @Test
    public void realNameCheckSendsWhatIsTypedInTheDialogs() throws Exception {
        login("13800000003");
        VerifyActivity verify = open(VerifyActivity.class, (String) null);
        type(verify, "真实姓名", "钱七");
        // Submitting with only the name filled in is refused, and the screen stays open.
        text(verify, "提交审核").performClick();
        confirm("信息不完整");
        assertFalse(verify.isFinishing());

        type(verify, "身份证号", "110101200001010011");
        // The section header takes no value.
        type(verify, "信息填写", "123");
        assertEquals("钱七", value(verify, "真实姓名").getText().toString());
        text(verify, "提交审核").performClick();
        waitFor(verify::isFinishing);
        assertEquals("110101200001010011", shadowOf(verify).getResultIntent().getStringExtra("callback"));
        // The backend records the typed name for this member.
        assertEquals("钱七", Backend.members.get("13800000003").realname);
    }

    @Test
    public void avatarFromTheAlbumIsCroppedUploadedAndPassedBack() throws Exception {
        login("13800000001");
        CameraActivity camera = open(CameraActivity.class, (String) null);
        text(camera, "拍照选择").performClick();
        // Without the CAMERA permission the first tap asks for it. Once it is granted, the capture
        // intent writes to avatar.jpg through the app's content provider.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(camera).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        text(camera, "拍照选择").performClick();
        Intent shot = started(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        assertEquals("content://com.norvirel.app.norvirel/cache/avatar.jpg", shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        text(camera, "本地相册选择").performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An album pick leads straight to a crop request whose EXTRA_OUTPUT is a file path. The
        // test writes a 300×300 JPEG to that path, as the crop tool would.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFCC3300);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, null);
        // The upload runs in the background: first the member's avatar is set, then the result
        // intent carries the same URL under API_URL + "/avatar/".
        waitFor(() -> Backend.members.get("13800000001").avatar != null);
        waitFor(() -> shadowOf(camera).getResultIntent() != null);
        String url = shadowOf(camera).getResultIntent().getStringExtra("callback");
        assertEquals(Backend.members.get("13800000001").avatar, url);
        assertTrue(url.startsWith(String.valueOf(XSystem.data.get("API_URL")) + "/avatar/"));

        // A cancelled crop sends nothing, though the earlier crop is still in its file.
        text(camera, "本地相册选择").performClick();
        pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The earlier cropped file is still on disk. An unchanged Backend.begun across the
        // cancelled crop is what shows nothing was sent.
        int begun = Backend.begun.get();
        shadowOf(camera).receiveResult(crop, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(begun, Backend.begun.get());
    }
}
