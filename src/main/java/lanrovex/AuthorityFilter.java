package lanrovex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.dralerio.droidplugin.PluginApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps cloned apps away from outside holders of identity and personal data. Device-id (OAID)
 * services and providers are blocked by the callers in multiple-device mode only; the contacts,
 * call log and message stores are not written and not opened by activities.
 */
public final class AuthorityFilter {
    /**
     * The SMS and MMS authorities come from their content URIs. Matching is exact, so a longer or
     * differently cased authority is not filtered.
     */
    private static final Set<String> FILTERED_AUTHORITIES = new HashSet<>(Arrays.asList(ContactsContract.AUTHORITY,
            CallLog.AUTHORITY, Telephony.Sms.CONTENT_URI.getAuthority(), Telephony.Mms.CONTENT_URI.getAuthority()));

    /** No service is refused before it is resolved: the component, action and outside-package rules after it decide. */
    public static boolean isBlockedService(Intent intent) {
        return false;
    }

    public static boolean isBlockedComponent(ComponentName component) {
        // A null component is never blocked.
        return component != null && PackageWhitelists.DEVICE_ID_PACKAGES.contains(component.getPackageName());
    }

    public static boolean isBlockedAction(String pkg, String action) {
        // Every non-null action aimed at a device-id package is blocked, whatever the action says.
        return action != null && PackageWhitelists.DEVICE_ID_PACKAGES.contains(pkg);
    }

    public static boolean isBlockedAuthority(String authority) {
        // A null authority, or one the system package manager cannot resolve, is not blocked.
        ProviderInfo info = authority == null ? null
                : PluginApplication.getAppContext().getPackageManager().resolveContentProvider(authority, 0);
        return info != null && PackageWhitelists.DEVICE_ID_PACKAGES.contains(info.packageName);
    }

    /** An activity asked to act on a filtered store (view, edit, insert or pick from it). */
    public static boolean isBlockedActivity(Intent intent) {
        Uri data = intent.getData();
        // Only the data URI's authority counts, so an intent with no data passes.
        return data != null && isFilteredAuthority(data.getAuthority());
    }

    public static boolean isFilteredAuthority(String authority) {
        return authority != null && FILTERED_AUTHORITIES.contains(authority);
    }
}
