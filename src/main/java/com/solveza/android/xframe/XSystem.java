/*
 * Static helpers shared across the framework, with global state that other classes read. The data
 * map hands the shared XWebView from one screen to the next, and currentActivity is the activity
 * that window-size and keyboard calls use. pushActivity is the only shown code that sets
 * currentActivity, so it must run before getWindowSize, the keyboard methods, or building an
 * XWebView. The rest are standalone helpers for logging, delayed and repeating tasks, ARGB colors,
 * reading text, cached SVG icons, MD5, permission requests and bitmap shrinking, plus a loading
 * overlay whose view id from showLoading must be passed back to hideLoading.
 */
package com.solveza.android.xframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XSystem {
    // 用于保存数据的变量
    public static HashMap<String, Object> data = new HashMap<>();
    //浏览器缩放比例
    public static float windowScale = 1;
   //屏幕宽度
    public static int windowWidth;
    //屏幕高度
    public static int windowHeight;
    /**
     * 当前的Activity
     * 用于获取窗口尺寸和控制键盘
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity currentActivity = null;

    public static void print(Object msg){
        print(msg,null);
    }
    /**
     * Formats by the runtime type of msg and always logs at error level. For example,
     * String[]{"a","b"} logs "0 => a\n1 => b". A string made only of spaces logs a placeholder,
     * but tabs or newlines are not stripped. A non-null e is used only in the last branch, where
     * its trace header is joined to msg with no separator.
     */
    public static void print(Object msg, Exception e) {
        String content = "";
        if (msg == null) {
            content = "对象为空";
            Log.e("XFRAME====>", content);
        } else if (msg instanceof Exception) {
            content = getTraceInfo((Exception) msg);
            Log.e("XFRAME====>", content);
        } else if (msg instanceof String[]) {
            int index = 0;
            for (String ele : (String[]) msg) {
                if (index != 0) content += "\n";
                content += index + " => " + ele;
                index++;
            }
            Log.e("XFRAME====>", content);
        } else if (msg instanceof String && ((String) msg).replaceAll(" ", "").isEmpty()) {
            content = "空字符串";
            Log.e("XFRAME====>", content);
        } else {
            Log.e("XFRAME====>", (e == null ? "" : getTraceInfo(e)) + msg.toString());
        }
    }

    /**
     * Only the top stack frame is reported, as file, class.method() and line, followed by the
     * exception text. Returns null when there is no stack trace.
     */
    private static String getTraceInfo(Exception msg) {
        StackTraceElement[] elements = msg.getStackTrace();
        if (elements == null || elements.length == 0) return null;
        String ele1 = "文件: " + elements[0].getFileName() + " " + elements[0].getClassName() + "." + elements[0].getMethodName() + "() " +
                elements[0].getLineNumber() + "行";
        // Drops the class name of plain Exceptions, so "java.lang.Exception: boom" becomes ":
        // boom"; subclasses keep their full name.
        String ele2 = "内容: " + msg.toString().replace("java.lang.Exception", "");
        String content = ele1 + "\n" + ele2;
        return content;
    }

    /**
     *  延迟操作
     * @param wait 延迟时间（毫秒）
     */
    public static void delay(long wait,final CallBack.Default callback){
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // with a Looper (normally the main thread), and the callback runs on that same thread
        // after wait ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        },wait);
    }

    /**
     *计时器操作
     * @param cycle 执行周期（毫秒）
     */
    public static void timer(long cycle, final CallBack.Timer callback){
        // The first run is immediate (delay 0), then one every cycle ms, on the Timer's own
        // background thread rather than the UI thread. The callback receives the Timer so it can
        // cancel itself.
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.run(timer);
            }
        },0,cycle);
    }
    /**
     * 16进制转化为colorInt类型
     */
    public static int colorIntWithHexString(String hexColor,Double alpha) {
        // alpha is expected in 0..1; 1.0 gives 255 → "FF", and 0.5 gives round(127.5) = 128 →
        // "80". The alpha pair is spliced in after '#', so "#ffffff" with 0.5 becomes "#80FFFFFF".
        // Only a six-digit #RRGGBB input makes a length parseColor accepts.
        int transparency = (int) Math.round(alpha * 255);
        // Two hex digits, so an alpha below 16 keeps its leading zero.
        String transparencyHex = String.format("%02X", transparency);
        return Color.parseColor(hexColor.trim().toUpperCase().replace("#",'#' + transparencyHex));
    }

    public static int colorIntWithHexString(String hexColor) {
        return XSystem.colorIntWithHexString(hexColor,1d);
    }

    public static int[] getWindowSize() {
       DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
        int[] size = {metrics.widthPixels, metrics.heightPixels};
        return size;
    }




    /**
     * The XWebActivity built here only supplies its class for the intent. The view must already be
     * stored under "XWebView", and passing a null callback just stores the same view again. The
     * URL starts loading before the new activity's onCreate attaches that view.
     */
    public static void pushXActivity(Object activity,String url){
        XWebActivity xactivity = new XWebActivity();
        XWebView webview = (XWebView) XSystem.data.get("XWebView");
        xactivity.setXWebView(webview,null);
        webview.loadUrl(url);
        XSystem.pushActivity(activity,xactivity,null,0);
    }

    public static void pushActivity(Object activity,Activity xactivity,String[] params) {
        pushActivity(activity, xactivity, params,0);
    }

    /**
     * The xactivity instance is used only for its class, and params travel as the "params" extra.
     * A fragment with no attached activity is logged and skipped, and any other object type starts
     * nothing. currentActivity becomes the launching activity, not the one being started.
     */
    public static void pushActivity(Object activity,Activity xactivity,String[] params,int RequestCode) {
        Intent intent = new Intent();
        intent.putExtra("params", params);
        if (activity instanceof Fragment) {
            Fragment fragment = (Fragment) activity;
            if (fragment.getActivity() == null) {
                XSystem.print("Fragment Activity 为空");
                return;
            }
            intent.setClass(fragment.getActivity(), xactivity.getClass());
            fragment.startActivityForResult(intent,RequestCode);
            currentActivity = fragment.getActivity();
        } else if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            intent.setClass(act, xactivity.getClass());
            act.startActivityForResult(intent,RequestCode);
            currentActivity = act;
        }
    }


    public static String getFileStream(InputStream inputStream) {
        String result = "";
        try {
            // The buffer is sized by available() and filled by one read call. The stream is closed
            // here, and bytes are decoded with the platform default charset. On IOException the
            // error is logged and "" is returned.
            int lenght = inputStream.available();
            byte[] buffer = new byte[lenght];
            inputStream.read(buffer);
            inputStream.close();
            result = new String(buffer);
        } catch (IOException ex) {
            XSystem.print(ex);
        }
        return result;
    }

    public static String getFileString(String path) {
        String result = "";
        File f = new File(path);
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line;
            while ((line = in.readLine()) != null) {
                // Every line gets a trailing "\n", even the last one, so a file holding "a\nb"
                // returns "a\nb\n". A missing file raises FileNotFoundException, an IOException,
                // so the error is logged and "" is returned.
                result += line + "\n";
            }
        } catch (IOException e) {
            print(e);
        } finally {
            try{
                if (in != null) {
                    in.close();
                }
            }catch (IOException ex){
                print(ex);
            }
        }

        return result;
    }

    /**
     *  字符串连接
     */
    public static String join(String[] strings,String delimiter){
        StringBuilder builder=new StringBuilder();
        int size=strings.length;
        for(int i=0; i<size; ++i) {
            // 添加当前字符串
            builder.append(String.valueOf(strings[i]));
            // 添加分隔符
            if (i < size - 1) {
                builder.append(delimiter);
            }
        }

        return builder.toString();
    }

    public static SVGReader getSvgReader(Context context, String[] names) {
        SVGReader svgReader = new SVGReader(context);
        svgReader.open(names);
        return svgReader;
    }

    public static SVGReader.CanvasView getIcon(Context context,int width,int height,String name) {
        return getIcon(context,width,height,name,"#000000");
    }
    /**
     * Size and color are part of the cache key, so each variant is cached separately, for example
     * "svg_icon-loading_60_60_#0095f9". A miss renders the SVG and writes it at quality 100.
     * Either way the view stretches to its bounds (FIT_XY) with wrap-content (-2) layout params.
     */
    public static SVGReader.CanvasView getIcon(Context context,int width,int height,String name,String color) {

        // 根据图片大小以及颜色生成缓存文件名
        String cacheName = "svg_" + name + "_" + width + "_"+height+"_"+color;
        SVGReader.CanvasView iconView;

        		if(Cache.exists(cacheName)){
        		    Bitmap cacheBitmap = Cache.readBitmapFromAssetsFile(context,cacheName);
        		    iconView = new SVGReader.CanvasView(context);
        		    iconView.setImageBitmap(cacheBitmap);
        		}else{
            SVGReader svgReader = getSvgReader(context,new String[] {name});
            iconView = svgReader.getIcon(width,height,name,color);
            Cache.writeBitmapToFile(cacheName,iconView.getBitmap(),100);
        		}

        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        return iconView;
    }

    @NonNull
    public static String md5(String name) {
        String result="";
        // Null or empty input returns "" without hashing.
        if(TextUtils.isEmpty(name)){
           return result;
        }
        try {
            MessageDigest md5=MessageDigest.getInstance("MD5");
            byte[] bytes=md5.digest(name.getBytes());
            StringBuilder autoId=new StringBuilder();
            for (byte var:bytes) {
                // Each byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0A
                // becomes "0a" and the result is always 32 characters. The return inside finally
                // means any failure yields "".
                String md5var=Integer.toHexString(var&0xFF);
                if(md5var.length()==1){
                    md5var="0"+md5var;
                }
                autoId.append(md5var);
            }
            result=autoId.toString();
        }catch (NoSuchAlgorithmException e){
            print(e);
        }finally {
            return result;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    public static int showLoading(Object activity) {
        Activity act = null;
        if (activity instanceof Fragment) {
            act = ((Fragment) activity).getActivity();
        } else if (activity instanceof Activity) {
            act = (Activity) activity;
        }
        if (act == null) {return 0;}
        RelativeLayout mask = new RelativeLayout(act);
        mask.setId(View.generateViewId());
        mask.setBackgroundColor(colorIntWithHexString("#ffffff",0.3));
        mask.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        act.addContentView(mask,mask.getLayoutParams());
        ImageView iconView = XSystem.getIcon(act,XSystem.windowWidth / 6, XSystem.windowWidth / 6, "icon-loading","#0095f9");
        ((RelativeLayout.LayoutParams)iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        mask.addView(iconView);
        //旋转动画
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(-1);
        iconView.setAnimation(rotateAnimation);
        iconView.setTag("LOADING");
        // mask 拦截点击事件
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return mask.getId();
    }

    /**
     * id must come from showLoading on the same activity and must not have been removed yet,
     * because the delayed lookup dereferences the result. Removal waits 500 ms via delay, so this
     * must be called on a thread with a Looper.
     */
    public static void hideLoading(Object activity,final int id) {
        final Activity act;
        if (activity instanceof Fragment) {
            act = ((Fragment) activity).getActivity();
        } else if (activity instanceof Activity) {
            act = (Activity) activity;
        } else {
            return;
        }
        if (act == null) {
            return;
        }
        delay(500, new CallBack.Default() {
            @Override
            public void run() {
                ViewGroup mask = act.findViewById(id);
                ViewGroup root = (ViewGroup) mask.getParent();
                root.removeView(mask);
            }
        });

    }

    /**
     * On API 23+ only permissions not yet granted are requested. If a request is made, callback is
     * not run here; the result goes to the activity's onRequestPermissionsResult with RequestCode.
     * The callback runs at once when everything is already granted or the device is below API 23.
     */
    public static void getPermission(@NonNull Activity activity,@NonNull String[] permission,@NonNull int RequestCode, CallBack.Default callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<String>();
            for(String str:permission){
                if(ContextCompat.checkSelfPermission(activity,str)!=PackageManager.PERMISSION_GRANTED){
                    permissionList.add(str);
                }
            }
            if(permissionList.size()>0){
                String[] neededPermissions=new String[permissionList.size()];
                for(int j=0;j<neededPermissions.length;j++){
                    neededPermissions[j]=permissionList.get(j);
                }
                ActivityCompat.requestPermissions(activity,neededPermissions,RequestCode);
            }else{
                if (callback != null)
                    callback.run();
            }
        } else {
            if (callback != null)
                callback.run();
        }
    }



    /**
     * maxSize is in KB, with integer division, so 1023 bytes counts as 0. Quality steps from 100
     * to 90, 80 … 10; the next step, 0, is clamped to 1 and tried once before the loop stops, so
     * the result can still exceed maxSize. Images with alpha use PNG, whose output does not depend
     * on quality.
     */
    public static Bitmap compressImage(Bitmap image, int maxSize) {
        Bitmap.CompressFormat compressFormat = image.hasAlpha()? Bitmap.CompressFormat.PNG: Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(compressFormat, 100, baos);
        int options = 90;
        while (( baos.toByteArray().length / 1024) > maxSize) {
            if (options < 1) {
                options = 1;
            }
            baos.reset();
            image.compress(compressFormat, options, baos);
            if (options == 1) {
                break;
            }
            options -= 10;
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
    }


    public static Bitmap compressScale(Bitmap image, float height, float width) {
        Bitmap.CompressFormat compressFormat = image.hasAlpha()? Bitmap.CompressFormat.PNG: Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(compressFormat, 100, baos);
        // Output over 1024 KB is re-encoded at quality 80 before sampling.
        if ((baos.toByteArray().length / 1024) > 1024) {
            baos.reset();
            image.compress(compressFormat, 80, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap but fills outWidth/outHeight. These pick the
        // sample size from the longer side; for example 4000x3000 with width 1000 gives 4. The
        // stream is recreated below because this decode consumed it.
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        int be = 1;
        if (w >= h && w > width) {
            be = (int) (newOpts.outWidth / width);
        } else if (w < h && h > height) {
            be = (int) (newOpts.outHeight / height);
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }

    /**
     * 显示键盘
     *
     */
    public static void openKeyBoard(EditText edit) {
        // Requires currentActivity to be set. SHOW_FORCED keeps the keyboard up until it is
        // explicitly hidden.
        final InputMethodManager inputMethodManager =  (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager==null) return;
        edit.setFocusable(true);
        inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏键盘
     *
     */
    public static void closeKeyBoard() {
        final InputMethodManager inputMethodManager =  (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager==null) return;
        // Nothing happens when no view in currentActivity has focus.
        View focus = currentActivity.getCurrentFocus();
        if(focus==null) return;
        inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

}
