package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * Push-service stand-in (the JPush client SDK is not served): setTags logs the tags and reports
 * success to the callback.
 */
public class JPushInterface {
    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        Log.i("JPush", "setTags " + tags);
        if (callback != null) callback.gotResult(0, null, tags);
    }
}
