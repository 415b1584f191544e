/*
 * Lets the user replace an avatar by taking a photo or picking one from the gallery, then crops it
 * square, uploads it and shows it. onCreate builds the screen and wires two buttons: the camera
 * button goes through a permission request before getPicFromCamera, and the gallery button calls
 * getPicFromAlbm directly. Both results arrive in onActivityResult, which passes the image URI to
 * cropPhoto. The crop result is read back from tempFile, encoded with bitmapToBase64 and posted to
 * the avatar endpoint. tempFileUri carries the source image to the crop step, and tempFile is
 * shared by capture and crop.
 */
package com.norvirel.app.norvirel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Init {
    /**
     * Shown image, replaced with the compressed upload only once the server accepts it.
     */
    private ImageView avatar;
    private int marginHeight;
    /**
     * Source for the crop: the FileProvider or file URI set in getPicFromCamera, or the picked
     * image's URI from the gallery result.
     */
    private Uri tempFileUri;
    /**
     * Resolved when the activity object is constructed, before onCreate, from whatever
     * XSystem.currentActivity holds then. The camera writes its capture here and the crop writes
     * its output here too, so each step overwrites the previous file.
     */
    private File tempFile = new File(XSystem.currentActivity.getExternalCacheDir(), "avatar.jpg");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout view=new RelativeLayout(this);
        view.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(view);
        // Sizes are design pixels times XSystem.windowScale: at scale 1.0 a row is 120 px and the
        // margin 26 px, at 0.5 they become 60 and 13.
        float scale =XSystem.windowScale;
        int lineHeight=(int)(120.0f*scale);
        marginHeight=(int)(26.0f*scale);
        UI.Nav nav =new UI.Nav(this,"修改头像",lineHeight);
        nav.setId(View.generateViewId());
        view.addView(nav);
        final Activity context=this;
        // Finishing here sets no result, so the caller sees RESULT_CANCELED unless an upload has
        // already succeeded and called setResult.
        nav.leftIcon("icon-arrow-left",(int)(48*scale),(int)(48*scale),(int)(marginHeight/1.2),0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
        // The launching intent must carry a "params" string array whose first entry is the current
        // avatar source for UI.XImageView. Missing extras throw from requireNonNull, and an empty
        // array throws on params[0].
        String[] params=Objects.requireNonNull(getIntent().getExtras()).getStringArray("params");
        // Square of half the window width: a 1080 px wide screen gives 540 x 540, centred under
        // the nav bar four margins down.
        int avatarWidth=XSystem.windowWidth/2;
        avatar=new UI.XImageView(this,params[0],null,R.mipmap.ic_launcher);
        avatar.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams avatarParams=new RelativeLayout.LayoutParams(avatarWidth,avatarWidth);
        avatarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarParams.addRule(RelativeLayout.BELOW,nav.getId());
        avatarParams.topMargin=marginHeight*4;
        avatar.setLayoutParams(avatarParams);
        view.addView(avatar);
        TextView local=new TextView(this);
        local.setId(View.generateViewId());
        local.setText("本地相册选择");
        local.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        int textSiz=(int)(36.0f*scale);
        local.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSiz);
        local.setTag(100);
        local.setBackgroundResource(R.drawable.button0095f9);
        local.setGravity(Gravity.CENTER);
        // The album button is pinned to the bottom edge, and the camera button is placed ABOVE it
        // by id, so local needs its generated id before the camera's rules are built.
        RelativeLayout.LayoutParams btLocalParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,lineHeight);
        btLocalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btLocalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btLocalParams.leftMargin=marginHeight;
        btLocalParams.rightMargin=marginHeight;
        btLocalParams.bottomMargin=marginHeight;
        local.setLayoutParams(btLocalParams);
        view.addView(local);
        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicFromAlbm();
            }
        });
        TextView camera=new TextView(this);
        camera.setId(View.generateViewId());
        camera.setText("拍照选择");
        camera.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        camera.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSiz);
        camera.setTag(100);
        camera.setBackgroundResource(R.drawable.button0095f9);
        camera.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams btcameraParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,lineHeight);
        btcameraParams.addRule(RelativeLayout.ABOVE,local.getId());
        btcameraParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btcameraParams.leftMargin=marginHeight;
        btcameraParams.rightMargin=marginHeight;
        btcameraParams.bottomMargin=marginHeight;
        camera.setLayoutParams(btcameraParams);
        view.addView(camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only from the grant callback. The permission's request code
                // never reaches onActivityResult.
                XSystem.getPermission(context, new String[]{Manifest.permission.CAMERA}, Common.RESULT_GET_PREMISSION, new CallBack.Default() {
                    @Override
                    public void run() {
                        getPicFromCamera();
                    }
                });
            }
        });
    }
    private void getPicFromCamera() {
        // The capture is written into tempFile through EXTRA_OUTPUT, so the result intent carries
        // no image and the camera branch of onActivityResult relies on the tempFileUri set here.
        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            //通过FileProvider创建一个content类型的Uri
            tempFileUri = FileProvider.getUriForFile(this, "com.norvirel.app.norvirel", tempFile);
        }else {
            tempFileUri = Uri.fromFile(tempFile);
        }
        in.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
        startActivityForResult(in, Common.CAMERA_REQUEST_CODE);
    }

    private void getPicFromAlbm() {
        // The chosen image's URI comes back in the result intent's data under ALBUM_REQUEST_CODE.
        Intent in = new Intent(Intent.ACTION_PICK);
        in.setType("image/*");
        startActivityForResult(in, Common.ALBUM_REQUEST_CODE);
    }
    /**
     * Asks an external crop activity for a 1:1 crop scaled to 300 x 300 JPEG. With return-data
     * false, the image is written into tempFile instead of being returned in the intent, and the
     * result arrives under CROP_REQUEST_CODE.
     */
    private void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");//裁剪图片的Action
        intent.setDataAndType(uri, "image/*");
        intent .putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// 关闭人脸识别功能
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        if (Build.VERSION.SDK_INT >= 24) {
            // Lets the crop activity read a content URI from the picker or FileProvider and write
            // its output.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent,Common.CROP_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Common.ALBUM_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // data is read only on RESULT_OK. The picker's URI replaces any earlier camera
                    // URI in tempFileUri.
                    tempFileUri = data.getData();
                    cropPhoto(tempFileUri);
                }
                break;
            case Common.CAMERA_REQUEST_CODE:
                XSystem.print("调用相机后返回" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    // The capture already sits in tempFile, so the URI set in getPicFromCamera is
                    // the one cropped.
                    cropPhoto(tempFileUri);// 裁剪照片
                }
                break;
            case Common.CROP_REQUEST_CODE:// 调用裁剪后返回
                // A cancelled crop leaves tempFile as an earlier crop wrote it, so nothing is sent.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // If nothing decodes to an image, photo is null and no upload happens.
                try {
                    InputStream cropped = getContentResolver().openInputStream(Uri.fromFile(tempFile));
                    Bitmap photo = BitmapFactory.decodeStream(cropped);
                    cropped.close();
                    XSystem.print("调用剪裁后返回");
                    if (photo != null) {
                        // Scaled with XSystem.compressScale using 200 by 200 before encoding. img
                        // is final because the success callback shows it.
                        final Bitmap img=XSystem.compressScale(photo,200,200);
                        HashMap<String, String> params=new HashMap<>();
                        // Sent as a JPEG data URI under the key avatar, for example
                        // "data:image/jpeg;base64,/9j%2B..." after bitmapToBase64's substitution.
                        params.put("avatar","data:image/jpeg;base64,"+bitmapToBase64(img));
                        XSystem.print("发起头像"+img.getByteCount());
                        Common.api(this, "/api/app/avatar", params, new CallBack.Net() {
                            @Override
                            public void onSuccess(Object o) {
                                XSystem.print(o);
                                // The preview changes only after a successful reply. An error
                                // leaves the old image in place.
                                avatar.setImageBitmap(img);
                                try {
                                    // The caller receives the server's data string under callback
                                    // when this activity finishes. A reply without a data string
                                    // only logs the JSONException and sets no result.
                                    setResult(Activity.RESULT_OK,new Intent().putExtra("callback",((JSONObject)o).getString("data")));
                                } catch (JSONException e) {
                                    XSystem.print(e);
                                }
                            }

                            @Override
                            public void onError(Object o) {

                            }
                        });
                    }
                } catch (IOException e) {
                    XSystem.print(e);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Encodes at JPEG quality 100 as one unwrapped Base64 line, then turns each + into the three
     * characters %2B, so "ab+c/=" becomes "ab%2Bc/="; slashes and padding stay as they are.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        String result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
        result=result.replaceAll("\\+","%2B");
        return result;
    }
    /**
     * Decodes NO_WRAP Base64 into a Bitmap. BitmapFactory returns null when the bytes are not an
     * image, and Base64.decode throws IllegalArgumentException on malformed input.
     */
    public static Bitmap base64ToBitmap(String imgBase64)  {
        byte[] bytes=Base64.decode(imgBase64,Base64.NO_WRAP);
        Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        return bitmap;
    }
}
