/*
 * Collects the callback interfaces used across the framework; each nested interface is one kind of
 * listener, for example Net, which receives the outcome of a Neter request, and Default, a
 * no-argument action such as a dialog's confirm handler.
 */
package com.solveza.android.xframe;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class CallBack {

    public interface DialogClick {

        void onOkBtnClick();

        void onCancelBtnClick();

    }

    public interface Default {
        void run();
    }

    /**
     * Neter calls onSuccess with the response body as a String, and onError with an exception or
     * null, on the thread that started the request.
     */
    public interface Net {
        void onSuccess(Object data);

        void onError(Object data);
    }

    public interface NetImage {
        void onSuccess(Bitmap data);

        void onError(String data);
    }

    public interface KeyBoard {
        void onGetResult(String data);
    }

    public interface DownLoad {

        void onLoading(long all, long num);

        void onComplete(File file);

        void onError(Exception e);

    }


    public interface XActivity {
        void OnCreate(XWebActivity web);
        void OnStarted(WebView view, String url);
        void OnFinished(WebView view, String url);
    }


    public interface Timer {
        void run(java.util.Timer timer);
    }

    public interface Result {
        void onSuccess(Object data);
    }


}
