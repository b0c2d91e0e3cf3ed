/*
 * Binds the static sNameValueCache field of each of the three Settings tables, and swaps the
 * provider that a cache holds through field access by name.
 */
package lanrovex;

public class SettingsMirror {

    public static class GlobalSettings {
        /**
         * Class and sNameValueCache stay null when the table class or its field is absent on the
         * running SDK.
         */
        public static Class Class = RefClass.init(GlobalSettings.class, "android.provider.Settings$Global");
        public static RefStaticField<Object> sNameValueCache;
    }

    public static class SecureSettings {
        public static Class Class = RefClass.init(SecureSettings.class, "android.provider.Settings$Secure");
        public static RefStaticField<Object> sNameValueCache;
    }

    public static class SystemSettings {
        public static Class Class = RefClass.init(SystemSettings.class, "android.provider.Settings$System");
        public static RefStaticField<Object> sNameValueCache;
    }

    /**
     * Sets the provider a Settings NameValueCache holds: in its mProviderHolder (API 26 and up),
     * else in its own mContentProvider. Failures are ignored.
     */
    public static void setNameValueCacheContentProvider(Object cache, Object provider) {
        try {
            Object holder = ReflectionUtils.readField(cache, "mProviderHolder");
            ReflectionUtils.writeField(holder, "mContentProvider", provider);
        } catch (Exception e) {
            // Any exception on the holder path, whether a missing field or a failed write, falls
            // back to the cache's own field.
            try {
                ReflectionUtils.writeField(cache, "mContentProvider", provider);
            } catch (Exception ignored) {
            }
        }
    }
}
