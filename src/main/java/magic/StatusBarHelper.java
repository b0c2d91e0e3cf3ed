/*
 * Makes an activity draw under a transparent status bar and, where possible, into the display
 * cutout. applyStatusBarStyle first sets the transparent bar. On Android P and later it then sets
 * the short-edges cutout mode through reflection; on Android O it instead adds extra window flags
 * by reflection, but only when a notch system property is nonzero. setLightStatusBar can be called
 * afterwards to switch the bar's icon contrast.
 */
package magic;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class StatusBarHelper {
    private static final String TAG = "magic.eh";

    public static void applyStatusBarStyle(Activity activity) {
        setTransparentStatusBar(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShortEdgesCutout(activity.getWindow());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasMiuiNotch()) {
            enableExtraFlags(activity.getWindow());
        }
    }

    public static void setTransparentStatusBar(Activity activity) {
        Window window;
        try {
            // From Lollipop, the translucent flag is cleared and the bar painted transparent while
            // the layout extends behind it; KitKat gets only the translucent flag; older releases
            // are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the system property through reflection because SystemProperties is a hidden API; a
     * missing class or method yields false, as does a property value of 0.
     */
    private static boolean hasMiuiNotch() {
        try {
            try {
                Class<?> classForName = Class.forName("android.os.SystemProperties");
                return ((Integer) classForName.getMethod("getInt", String.class, Integer.TYPE).invoke(classForName, "ro.miui.notch", 0)).intValue() != 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    private static void setShortEdgesCutout(Window window) {
        try {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Both the field and the mode constant are looked up by reflection; any failure leaves
            // the window attributes untouched, without logging.
            Field cutoutModeField = attributes.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            cutoutModeField.setAccessible(true);
            Field shortEdgesField = attributes.getClass().getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            cutoutModeField.set(attributes, shortEdgesField.get(null));
            // The modified attributes take effect only once written back with setAttributes.
            window.setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    private static void enableExtraFlags(Window window) {
        try {
            // MIUI-specific window flags for drawing into the notch area
            Window.class.getMethod("addExtraFlags", Integer.TYPE).invoke(window, 1792);
        } catch (Exception e) {
            Log.i(TAG, "addExtraFlags not found.");
        }
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        try {
            View decorView = activity.getWindow().getDecorView();
            // The visibility flags are replaced as a whole, and light mode applies only on Android
            // M and later; passing false or running on an older release clears the light flag
            // while keeping the full-screen layout.
            decorView.setSystemUiVisibility((light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Resets only the top padding to 0, keeping the other sides.
            decorView.setPadding(decorView.getPaddingLeft(), 0, decorView.getPaddingRight(), decorView.getPaddingBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
