/*
 * Returns which of the three Bluetooth runtime permissions (scan, advertise, connect) the activity
 * has not been granted, as an array ready for a permission request. Below API level S, or when all
 * are granted, it returns null rather than an empty array, so callers must check for null. Each
 * permission's grant state is also logged.
 */
package magic;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPermissionHelper {
    private static String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    public static String[] getMissingBluetoothPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> permissionsNeeded = new ArrayList<>();
            for (int i = 0; i < BLUETOOTH_PERMISSIONS.length; i++) {
                // Permission state is queried twice per entry, once for this log line and once for
                // the check below.
                Log.e("TAG",activity.checkSelfPermission(BLUETOOTH_PERMISSIONS[i])+" "+BLUETOOTH_PERMISSIONS[i]);
                if (activity.checkSelfPermission(BLUETOOTH_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(BLUETOOTH_PERMISSIONS[i]);
            }
            if (permissionsNeeded.size() > 0) {
                String[] permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                return permissions;
            }
        }
        return null;
    }
}
