/*
 * Resolves a styleable against a theme from another package's resources and keeps the result in
 * one static instance set up by init. On a cache miss, getStyledAttributes asks getResources for
 * the resources: the container's copy through PluginManager, or the installed app's. It then
 * applies the theme and stores the obtained TypedArray.
 */
package com.dralerio.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.dralerio.droidplugin.pm.PluginManager;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Styled attributes of container apps' themes, loaded once per package, theme and styleable.
 * getStyledAttributes gives null when the package's resources cannot be had.
 */
public class StyleAttributeCache {
    /**
     * Null until init runs, so getInstance returns null before that.
     */
    private static StyleAttributeCache instance;
    private final Context context;
    private final HashMap<String, StyledAttributes> cache = new HashMap<>();

    public static class StyledAttributes {
        public final TypedArray typedArray;

        StyledAttributes(TypedArray typedArray) {
            this.typedArray = typedArray;
        }
    }

    private StyleAttributeCache(Context context) {
        this.context = context;
    }

    /**
     * Only the first call takes effect and keeps its context. Later calls are ignored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new StyleAttributeCache(context);
        }
    }

    public static StyleAttributeCache getInstance() {
        return instance;
    }

    /**
     * @param fromPhone the resources of the app installed on the phone, else of the container's
     *                  copy of that container user (falling back to the phone's when it has none)
     */
    public synchronized StyledAttributes getStyledAttributes(boolean fromPhone, String pkg, int userId, int themeResId, int[] styleable) {
        // Example key: "false:com.a:0:5:<hash>". The hash is over the array's contents, so
        // separate arrays with equal entries share one cache entry.
        String key = fromPhone + ":" + pkg + ":" + userId + ":" + themeResId + ":" + Arrays.hashCode(styleable);
        StyledAttributes attrs = cache.get(key);
        // A null styleable returns null and is not cached. A failure is logged and not cached
        // either, so the next call tries again.
        if (attrs == null && styleable != null) {
            try {
                Resources.Theme theme = getResources(fromPhone, pkg, userId).newTheme();
                // A theme id of 0 leaves the new theme without any style applied.
                if (themeResId != 0) {
                    theme.applyStyle(themeResId, true);
                }
                // The TypedArray is cached and handed to every caller. Recycling it would break
                // later lookups with the same key.
                attrs = new StyledAttributes(theme.obtainStyledAttributes(styleable));
                cache.put(key, attrs);
            } catch (Exception e) {
                Log.w("StyleAttributeCache", "no styled attributes for " + pkg + ": " + e);
            }
        }
        return attrs;
    }

    private Resources getResources(boolean fromPhone, String pkg, int userId) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        if (!fromPhone) {
            PackageInfo info = PluginManager.getInstance().getPackageInfo(pkg, 0, userId);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo ai = info.applicationInfo;
                // An ApplicationInfo from the container may carry only sourceDir. Copying it gives
                // getResourcesForApplication a path in publicSourceDir as well.
                if (ai.publicSourceDir == null) {
                    ai.publicSourceDir = ai.sourceDir;
                }
                return pm.getResourcesForApplication(ai);
            }
        }
        // Also used when the container has no info for the package. NameNotFoundException here is
        // caught and logged by getStyledAttributes.
        return pm.getResourcesForApplication(pkg);
    }
}
