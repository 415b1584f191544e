/*
 * Sends HTTP requests on a new background thread and reports the outcome through CallBack.Net on
 * the thread that called get or post. The map form of post form-encodes its data, while get and
 * the string form of post go straight to send. send opens the connection, sends the shared
 * API_COOKIE from XSystem.data, writes any body, and on a 200 reply stores the reply's cookies
 * back into API_COOKIE before reading the body. The calling thread must have a Looper, because
 * send creates its Handler there.
 */
package com.solveza.android.xframe;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Neter {

    public static void get(String url, HashMap<String, String> header, CallBack.Net callback) {
        send(url, header, null, callback, "GET");
    }

    public static void post(String url, HashMap<String, String> header, HashMap<String, Object> data, CallBack.Net callback) {

        String post = "";

        if (data != null) {

            StringBuilder p = new StringBuilder();

            for (String key : data.keySet()) {

                Object o = data.get(key);
                // Arrays become repeated keys: {"ids": ["1","2"]} gives "ids[]=1&ids[]=2".
                if (o instanceof String[]) {
                    for (String s : (String[]) o) {
                        if (p.length() > 0) p.append("&");
                        p.append(key + "[]").append("=").append(URLEncoder.encode(s));
                    }
                } else if (o instanceof String) {
                    if (p.length() > 0) p.append("&");
                    p.append(key).append("=").append(URLEncoder.encode(String.valueOf(o)));
                } else if (o instanceof HashMap[]) {
                    int number = 0;
                    for (HashMap a : (HashMap[]) o) {
                        for (Object k : a.keySet()) {
                            String v = (String) a.get(k);
                            if (p.length() > 0) p.append("&");
                            p.append(key + "[" + number + "][" + k + "]").append("=").append(URLEncoder.encode(v));
                        }
                        ++number;
                    }

                } else {
                    // Values of any other type are logged and left out of the body.
                    XSystem.print(key + "参数值异常");
                }

            }

            post = p.toString();
        }
        // With null data the body is "", and send then writes no body.
        send(url, header, post, callback, "POST");
    }

    public static void post(String url, HashMap<String, String> header, String data, CallBack.Net callback) {
        send(url, header, data, callback, "POST");
    }

    private static void send(String url, HashMap<String, String> header, String data, CallBack.Net callback, String methods) {

        // A one-element array lets the worker thread hand its result to the runnable; it is read
        // only after handler.post.
        Object[] result = new Object[1];
        // The Handler binds to the calling thread's Looper, which is where callbacks run.
        Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            public void run() {

                // Only a String counts as success. A non-200 status gives onError(null), and an
                // exception, also one while reading the body, gives onError(e).
                if (result[0] instanceof String) {

                    callback.onSuccess(result[0]);

                } else {

                    callback.onError(result[0]);

                }

            }
        };

        /**
         * 没有网络的话会出异常
         */
        new Thread(new Runnable() {
            public void run() {

                try {

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(methods);
                    conn.setConnectTimeout(5000);

                    if (XSystem.data.get("API_COOKIE") != null) {
                        conn.setRequestProperty("Cookie", String.valueOf(XSystem.data.get("API_COOKIE")));
                    }

                    if (header != null && header.size() > 0) {
                        for (String key : header.keySet()) {
                            conn.setRequestProperty(key, header.get(key));
                        }
                    }

                    if (data != null && !data.equals("")) {
                        conn.setDoOutput(true);
                        try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                            // writeBytes keeps only the low byte of each char, so the body is
                            // expected to be ASCII, as URL-encoded form data is.
                            dos.writeBytes(data);
                            dos.flush();
                        }
                    }

                    int code = conn.getResponseCode();
                    if (code != 200) {

                        XSystem.print(code);

                    } else {

                        Map<String, List<String>> headers = conn.getHeaderFields();
                        if (headers.get("Set-Cookie") != null) {

                            StringBuilder cookie = new StringBuilder();

                            for (String key : headers.get("Set-Cookie")) {
                                // Only name=value is sent back, not the attributes after it.
                                cookie.append(key.split(";")[0]);
                                cookie.append(";");
                            }

                            // Drops the trailing ";". Headers "a=1; Path=/" and "b=2" become
                            // "a=1;b=2", replacing any earlier cookie.
                            cookie.deleteCharAt(cookie.length() - 1);

                            synchronized (XSystem.data) {
                                XSystem.data.put("API_COOKIE", cookie.toString());
                            }

                        }

                        result[0] = streamToString(conn.getInputStream());
                    }

                    // Posted for non-200 replies too, with result still null.
                    handler.post(runnable);

                } catch (Exception e) {

                    result[0] = e;
                    handler.post(runnable);
                }

            }
        }).start();
    }

    private static String streamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = -1;
            byte[] buf = new byte[1024];
            while ((len = inputStream.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            baos.close();
            inputStream.close();
            byte[] byteArray = baos.toByteArray();
            // Decoded in the platform default charset.
            return new String(byteArray);
        } catch (Exception e) {
            XSystem.print("转化出错", e);
            // The caller's onError gets the failure, as for any other exception.
            throw new RuntimeException(e);
        }
    }

}
