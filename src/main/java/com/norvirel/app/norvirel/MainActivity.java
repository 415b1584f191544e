/*
 * Starts the app: it puts the server and WeChat settings into XSystem.data, registers the WeChat
 * API, loads the icon font and restores a saved login before any screen can read them. It then
 * lays out two tabs whose clicks go through the callbacks list. showTab keeps both fragments in
 * one container and only hides and shows them, so each keeps its state between switches. After the
 * home tab is shown, a URL from the launching intent is opened and the server is asked whether a
 * newer version exists.
 */
package com.norvirel.app.norvirel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.XSystem;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: loads the settings, the icon set and the saved login, then hosts the home and me tabs
 * above a tab bar of 120 design units.
 */
public class MainActivity extends Init {
    /**
     * 0 shows the home tab, 1 the me tab. MeFragment runs 0 after a logout.
     */
    public ArrayList<CallBack.Default> callbacks = new ArrayList<>();
    private HomeFragment homeFragment;
    private MeFragment meFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layouts are drawn in 750-unit design widths.
        XSystem.windowScale = XSystem.windowWidth / 750f;
        String wxAppId = getString(R.string.wx_app_id);
        XSystem.data.put("API_URL", getString(R.string.api_url));
        XSystem.data.put("WX_APP_ID", wxAppId);
        XSystem.data.put("WX_APP_SECRET", getString(R.string.wx_app_secret));
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, wxAppId, false);
        wxApi.registerApp(wxAppId);
        XSystem.data.put("WX_API", wxApi);
        // If iconfont.svg can't be opened, the error is printed and start-up carries on without
        // the icons being set.
        try {
            SVGReader.XIcon.set(XSystem.getFileStream(getAssets().open("iconfont.svg")));
        } catch (IOException e) {
            XSystem.print(e);
        }
        // Saved by LoginActivity and Common after a login.
        String loginInfo = Cache.get("LOGIN_INFO");
        // An empty entry means no saved login. A malformed entry is printed and skipped; because
        // the fields are read in order, an entry with a username but no token leaves
        // login.username set without login.token.
        if (!loginInfo.equals("")) {
            try {
                JSONObject login = new JSONObject(loginInfo);
                XSystem.data.put("login.username", login.getString("username"));
                XSystem.data.put("login.token", login.getString("token"));
            } catch (JSONException e) {
                XSystem.print(e);
            }
        }

        setContentView(R.layout.activity_main);
        // windowScale is windowWidth / 750, so on a 1080-pixel screen it is 1.44 and the bar
        // becomes (int) 172.8 = 172 pixels. This has to follow setContentView, which creates the
        // view.
        findViewById(R.id.main_tabs).getLayoutParams().height = (int) (120 * XSystem.windowScale);
        final TextView homeTab = findViewById(R.id.main_tab_home);
        final TextView meTab = findViewById(R.id.main_tab_me);
        // Only the home fragment is made here; meFragment stays null until the me tab is first
        // chosen, and showTab allows for that.
        homeFragment = new HomeFragment();
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                showTab(homeFragment, homeTab, meTab);
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                // The me tab is made when it is first chosen and reloads the member when chosen again.
                if (meFragment == null) {
                    meFragment = new MeFragment();
                } else {
                    meFragment.getUserInfo();
                }
                showTab(meFragment, meTab, homeTab);
            }
        });
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.get(0).run();
            }
        });
        meTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.get(1).run();
            }
        });
        callbacks.get(0).run();

        // Handed on by jpush.MyReceiver when a notification is opened.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            XSystem.pushXActivity(this, url);
        }
        checkVersion();
    }

    /**
     * Adds the fragment on first use, hides every other fragment already added, and shows this
     * one; the null check lets the loop run before meFragment exists. commitNow runs the
     * transaction before returning, so isAdded already reads true on the next call and a fragment
     * is never added twice. The chosen tab's label turns blue and the other grey.
     */
    private void showTab(Fragment fragment, TextView on, TextView off) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.main_container, fragment);
        }
        for (Fragment other : new Fragment[]{homeFragment, meFragment}) {
            if (other != null && other != fragment && other.isAdded()) {
                transaction.hide(other);
            }
        }
        transaction.show(fragment).commitNow();
        on.setTextColor(XSystem.colorIntWithHexString("#0095f9"));
        off.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
    }

    /**
     * Offers UpdateManager's download when the server has a higher versionCode than this app.
     */
    private void checkVersion() {
        Common.api(this, "/api/app/version", null, new CallBack.Net() {
            @Override
            public void onSuccess(Object o) {
                try {
                    JSONObject data = ((JSONObject) o).getJSONObject("data");
                    if (data.getInt("versionCode") > UpdateManager.getVersionCode(MainActivity.this)) {
                        String url = data.getString("url");
                        UpdateManager.getInstance().setUrl(url)
                                .setFileName(url.substring(url.lastIndexOf('/') + 1))
                                .setUpdateMessage(data.getString("message"))
                                .showDialog(MainActivity.this);
                    }
                } catch (JSONException e) {
                    // A reply missing data, versionCode, url or message is printed, and no dialog
                    // appears.
                    XSystem.print(e);
                }
            }

            @Override
            public void onError(Object o) {

            }
        });
    }
}
