/*
 * Checks that a new MainActivity, started after XSystem.data is cleared, restores the saved login
 * token and sets API_URL and WX_API again. It then checks that the me tab hides mainView and the
 * home tab shows it, with the tab bar visible throughout.
 */
package com.norvirel.app.norvirel;

import android.view.View;

import com.solveza.android.xframe.XSystem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends Host {
    @Test
    public void startsOnHomeRestoresLoginAndSwitchesTabs() throws Exception {
        String token = login("13800000001");
        // Clearing the shared map means the token asserted below can only come from what the
        // earlier login stored elsewhere.
        XSystem.data.clear();
        main = start();
        assertEquals(token, XSystem.data.get("login.token"));
        assertEquals("http://127.0.0.1:18080", XSystem.data.get("API_URL"));
        assertNotNull(XSystem.data.get("WX_API"));
        waitFor(() -> text(main, "招商银行") != null);

        main.findViewById(R.id.main_tab_me).performClick();
        waitFor(() -> text(main, "13800000001") != null);
        assertTrue(main.findViewById(R.id.mainView).isShown() == false);
        main.findViewById(R.id.main_tab_home).performClick();
        assertTrue(main.findViewById(R.id.mainView).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tabs).getVisibility());
    }
}
