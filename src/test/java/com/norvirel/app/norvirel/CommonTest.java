/*
 * Checks how Common.api turns a server reply into a callback or a dialog, and how Neter.post
 * encodes a form and carries the cookie. The first three tests use the test backend or an unused
 * port; the last runs a throw-away local echo server.
 */
package com.norvirel.app.norvirel;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Neter;
import com.solveza.android.xframe.XSystem;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataInputStream;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommonTest extends Host {
    /** What a call handed to its callback. */
    static class Reply implements CallBack.Net {
        Object success, error;
        /**
         * failed records the call itself, so a failure still shows even if onError is handed null.
         */
        boolean failed;

        @Override
        public void onSuccess(Object data) {
            success = data;
        }

        @Override
        public void onError(Object data) {
            error = data;
            failed = true;
        }
    }

    @Test
    public void apiPassesCode200OnAndShowsOtherCodes() throws Exception {
        Reply card = new Reply();
        // A code 200 reply reaches onSuccess as the whole parsed object, data included. Any other
        // code shows a dialog and gives onError the reply as a string.
        Common.api(main, "/api/app/card", "id=101", card);
        waitFor(() -> card.success != null);
        assertEquals("http://127.0.0.1:18080/img/card/101.png", ((JSONObject) card.success).getJSONObject("data").getString("photo"));

        Reply unknown = new Reply();
        Common.api(main, "/api/app/card", "id=999", unknown);
        confirm("卡片不存在");
        assertEquals("000002", new JSONObject((String) unknown.error).getString("code"));
        assertNull(unknown.success);

        // A dialog dismissed by a touch outside it tells the caller too.
        Reply dismissed = new Reply();
        Common.api(main, "/api/app/card", "id=998", dismissed);
        waitFor(() -> dialog().isShowing());
        dialog().cancel();
        idle();
        assertTrue(dismissed.failed);
    }

    @Test
    public void apiLogsOutOnAnUnknownTokenAndTellsTheCallerOnlyAfterTheDialog() throws Exception {
        // isLogined is already false while the dialog is up, and failed stays false until the
        // positive button is pressed.
        XSystem.data.put("login.username", "13800000001");
        XSystem.data.put("login.token", "stale");
        Reply reply = new Reply();
        Common.api(main, "/api/app/userinfo", null, reply);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertFalse(Common.isLogined());
        assertFalse(reply.failed);
        confirm("请先登录");
        assertTrue(reply.failed);
    }

    @Test
    public void apiReportsARepliedPageThatIsNotJsonAndAnUnreachableServer() throws Exception {
        Reply page = new Reply();
        // The page is reached but isn't JSON, so a dialog reports it and onSuccess is never
        // called.
        Common.api(main, "/h5/page.html", null, page);
        confirm("接口请求失败");
        assertNull(page.success);

        // Nothing listens on port 1, so the connection fails. onError receives the Exception
        // before the timeout dialog is confirmed, unlike in the token case.
        XSystem.data.put("API_URL", "http://127.0.0.1:1");
        Reply down = new Reply();
        Common.api(main, "/api/app/index", null, down);
        waitFor(() -> down.failed);
        assertTrue(down.error instanceof Exception);
        confirm("请求超时");
    }

    @Test
    public void neterEncodesArraysPhpStyleAndKeepsTheLastCookie() throws Exception {
        NanoHTTPD echo = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    // The echo reads exactly content-length bytes and returns the body and the
                    // request's cookie header joined by |. If reading fails, the exception text is
                    // returned instead and the checks below fail.
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    Response r = newFixedLengthResponse(new String(body) + "|" + session.getHeaders().get("cookie"));
                    r.addHeader("Set-Cookie", "b=2");
                    return r;
                } catch (Exception e) {
                    return newFixedLengthResponse(e.toString());
                }
            }
        };
        echo.start();
        try {
            XSystem.data.put("API_COOKIE", "a=1");
            HashMap<String, Object> data = new HashMap<>();
            data.put("ids", new String[]{"1", "2"});
            HashMap<String, String> row = new HashMap<>();
            row.put("k", "v w");
            data.put("rows", new HashMap[]{row});
            data.put("name", "张");
            data.put("count", 5);
            Reply reply = new Reply();
            // Arrays become repeated name[] keys, and an array of maps becomes name[index][key].
            // Spaces turn into + and non-ASCII text into UTF-8 percent escapes, while the Integer
            // count is left out of the body. The cookie sent comes from API_COOKIE, and the
            // reply's Set-Cookie replaces it.
            Neter.post("http://127.0.0.1:" + echo.getListeningPort() + "/", null, data, reply);
            waitFor(() -> reply.success != null);
            String[] echoed = ((String) reply.success).split("\\|");
            assertTrue(echoed[0].contains("ids[]=1&ids[]=2"));
            assertTrue(echoed[0].contains("rows[0][k]=v+w"));
            assertTrue(echoed[0].contains("name=%E5%BC%A0"));
            assertFalse(echoed[0].contains("count"));
            assertEquals("a=1", echoed[1]);
            assertEquals("b=2", XSystem.data.get("API_COOKIE"));
        } finally {
            echo.stop();
        }
    }
}
