package cn.jpush.android.api;

import java.util.Set;

/**
 * Push-service stand-in (the JPush client SDK is not served): the callback type of setTags.
 */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
