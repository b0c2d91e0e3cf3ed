/*
 * Reflective handles on the framework's internal R.styleable Window attribute array and its
 * translucent, floating and show-wallpaper indices.
 */
package lanrovex;

public class InternalR {

    public static class styleable {
        public static Class Class = RefClass.init(styleable.class, "com.android.internal.R$styleable");
        public static RefStaticField<int[]> Window;
        public static RefStaticInt Window_windowIsTranslucent;
        public static RefStaticInt Window_windowIsFloating;
        public static RefStaticInt Window_windowShowWallpaper;
    }
}
