package magic;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class KeepAliveCheck {
    /** Keep-alive serves PluginGuardService, whose one job is waking the app magic-meta.json names. */
    public static boolean canKeepAlive(Context context) {
        JSONObject meta = JsonAssetReader.readJsonAsset(context, "magic-meta.json");
        // A missing asset, or a missing or empty plugin_pkg entry, turns keep-alive off.
        return meta != null && !TextUtils.isEmpty(meta.optString("plugin_pkg"));
    }
}
