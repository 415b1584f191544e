/*
 * Shows an invite screen with a gradient background, a centred image, a hint line and an empty
 * white square, then asks the server at /api/app/share for a string to encode. On success that
 * string is drawn into the square as a QR code half the window wide, and the square becomes
 * tappable. A tap captures the whole window, wraps it with a 120x120 PNG thumbnail in a WeChat
 * open SDK image message, sends it through the IWXAPI kept in XSystem.data under "WX_API", and
 * closes the screen. createQRCode and bmpToByteArray are static helpers; buildTransaction makes
 * the request's transaction id.
 */
package com.norvirel.app.norvirel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Init {

    /**
     * Resolved once when the class loads. In createQRCode, pixels not set to it stay 0, which is
     * fully transparent in ARGB_8888, so the view's white background shows through as the light
     * modules.
     */
    private static final int BLACK = XSystem.colorIntWithHexString("#000000");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float scale = XSystem.windowScale;
        final ShareActivity activity = this;
        int margin = (int)(26 * scale);

        final RelativeLayout main = new RelativeLayout(this);
        main.setBackgroundResource(R.drawable.gradient_share);
        main.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(main);
        // The title colour and size are set afterwards through navTitle, and setY moves the whole
        // bar down by one margin.
        UI.Nav nav = new UI.Nav(activity, "邀请好友", (int)(120 * scale), "");
        nav.navTitle.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        nav.navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scale);
        nav.setY(margin);
        // On a 1080 px wide window the image is a 900 px square, placed an eighth of the window
        // height from the top.
        int size = (int)(XSystem.windowWidth / 1.2);
        ImageView backgroundImage = new ImageView(this);
        RelativeLayout.LayoutParams backgroundImageParams = new RelativeLayout.LayoutParams(size, size);
        backgroundImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        backgroundImageParams.topMargin = XSystem.windowHeight / 8;
        backgroundImage.setLayoutParams(backgroundImageParams);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setImageResource(R.mipmap.share);
        main.addView(backgroundImage);

        // Added after the background image: a RelativeLayout draws later children on top, so the
        // nav bar stays visible over the image.
        main.addView(nav);
        // Half the window width, e.g. 540 px on a 1080 px window. The same value sizes both the
        // view and the requested QR matrix.
        final int qrSize = XSystem.windowWidth / 2;
        final ImageView qrcode = new ImageView(activity);
        // Needs an id so the hint text can be placed ABOVE it.
        qrcode.setId(View.generateViewId());
        qrcode.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        RelativeLayout.LayoutParams qrcodeParams = new RelativeLayout.LayoutParams(qrSize, qrSize);
        qrcodeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        qrcodeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrcodeParams.bottomMargin = XSystem.windowHeight / 6;
        qrcode.setLayoutParams(qrcodeParams);
        main.addView(qrcode);

        TextView hintText = new TextView(activity);
        hintText.setText("点击二维码截图分享");
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * scale);
        hintText.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        hintText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams hintTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintTextParams.addRule(RelativeLayout.ABOVE, qrcode.getId());
        hintTextParams.bottomMargin = margin;
        hintText.setLayoutParams(hintTextParams);
        main.addView(hintText);

        Common.api(activity, "/api/app/share", "", new CallBack.Net() {
            @Override
            public void onSuccess(Object data) {
                try {
                    XSystem.print(data);
                    // Expects a JSONObject with a string under "data". A JSONException or
                    // WriterException is only printed, which leaves the square blank and with no
                    // click listener.
                    String content = ((JSONObject)data).getString("data");
                    Bitmap qrcodeBitmap = createQRCode(content, qrSize);
                    qrcode.setImageBitmap(qrcodeBitmap);
                    // The listener is attached only after the code is drawn, so tapping the square
                    // before a successful response does nothing.
                    qrcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //预处理
                            View rootview = main.getRootView();
                            // Uses the root view's drawing cache, so the capture covers the whole
                            // window, including the nav bar and hint text, not just the QR code.
                            rootview.setDrawingCacheEnabled(true);
                            rootview.buildDrawingCache();
                            Bitmap rootviewBitmap = Bitmap.createBitmap(rootview.getDrawingCache());
                            //初始化WXImageObject和WXMediaMessage对象
                            WXImageObject imgObj = new WXImageObject(rootviewBitmap);
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            //设置缩略图
                            Bitmap thumb = Bitmap.createScaledBitmap(rootviewBitmap, 120, 120, true);
                            rootviewBitmap.recycle();
                            // The thumbnail is scaled to exactly 120x120 whatever the screen's
                            // aspect ratio, compressed to PNG bytes, and then recycled by
                            // bmpToByteArray because needRecycle is true.
                            msg.thumbData = bmpToByteArray(thumb, true);
                            //构造一个Req
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            // This second assignment replaces the first, so the request is sent
                            // with the session scene.
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            //调用api接口发送数据到微信
                            IWXAPI wxApi = (IWXAPI) XSystem.data.get("WX_API");
                            // Relies on an IWXAPI stored earlier under "WX_API". If that entry is
                            // missing, the cast yields null and sendReq throws a
                            // NullPointerException.
                            wxApi.sendReq(req);
                            finish();
                        }
                    });
                } catch (JSONException | WriterException e) {
                    XSystem.print(e);
                }
            }

            @Override
            public void onError(Object data) {

            }
        });

    }

    /**
     * Encodes the text with a UTF-8 character-set hint so non-ASCII content is kept. The width and
     * height are read back from the matrix rather than assumed to equal size. Pixels are laid out
     * row by row: on a 540-wide matrix, module (3, 2) lands at index 2 * 540 + 3 = 1083. Encoding
     * failures surface as WriterException to the caller.
     */
    public static Bitmap createQRCode(String url, int size) throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        BitMatrix bitMatrix = new MultiFormatWriter().encode(url,
                BarcodeFormat.QR_CODE, size, size, hints);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];


        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = BLACK;

                }

            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output. When needRecycle
     * is true, the caller's bitmap is freed after compression and must not be used again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            XSystem.print(e);
        }

        return result;
    }

    /**
     * Appends the current time in milliseconds to the type: "img" at 12345 ms gives "img12345". A
     * null type yields the digits alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
