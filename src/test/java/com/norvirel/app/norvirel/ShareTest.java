/*
 * Checks the invite screen and the card share screen. decode() reads the invite QR code back with
 * ZXing so the encoded link can be compared. A tap on the code starts a WeChat activity and closes
 * the screen. Without a login, the card share request fails and the screen finishes after the
 * notice is confirmed.
 */
package com.norvirel.app.norvirel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends Host {
    /**
     * Copies the drawable's ARGB pixels into ZXing's luminance source and decodes through a
     * HybridBinarizer. If no code is found, QRCodeReader throws NotFoundException.
     */
    static String decode(ImageView qrcode) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) qrcode.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Unset pixels are transparent; the white behind them is the view's background.
        for (int i = 0; i < pixels.length; i++) if (pixels[i] == 0) pixels[i] = 0xFFFFFFFF;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void inviteShowsTheLinkAsAQrCodeAndSendsTheScreenToWeChat() throws Exception {
        login("13800000001");
        ShareActivity share = open(ShareActivity.class);
        RelativeLayout.LayoutParams hint = (RelativeLayout.LayoutParams) text(share, "点击二维码截图分享").getLayoutParams();
        // The QR image has no id lookup of its own here, so it is found through the hint's ABOVE
        // rule, which names the view the hint sits above.
        ImageView qrcode = share.findViewById(hint.getRules()[RelativeLayout.ABOVE]);
        // The image is set after the link arrives, so the test waits for a drawable before
        // decoding.
        waitFor(() -> qrcode.getDrawable() != null);
        assertEquals("http://127.0.0.1:18080/h5/invite.html?code=13800000001", decode(qrcode));
        // The tap starts an activity in the com.tencent.mm package and finishes the share screen.
        qrcode.performClick();
        Intent wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void cardShareClosesWhenItsRequestFails() throws Exception {
        // Without a login the card share request fails, and the screen closes after the notice is
        // confirmed.
        ShareCardActivity share = open(ShareCardActivity.class);
        confirm("请先登录");
        assertTrue(share.isFinishing());
    }
}
