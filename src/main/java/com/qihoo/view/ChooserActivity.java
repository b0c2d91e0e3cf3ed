package com.qihoo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.R;
import com.dralerio.droidplugin.core.IntentFixer;
import com.dralerio.droidplugin.pm.PluginPackageManager;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.MSDocker;

import java.util.ArrayList;
import java.util.List;

/**
 * The container's chooser. The activity-manager hooks start it in place of a chooser intent sent by
 * a cloned app (DockerIntents.addCallerExtras: USER_ID and the caller). It offers the apps of that
 * container user, then the apps outside, starts the choice (an outside app with the result forwarded
 * to the caller) and tells the caller's EXTRA_CHOSEN_COMPONENT_INTENT_SENDER what was chosen.
 * The static classifiers sort the intents the hooks' startActivity sees.
 */
public class ChooserActivity extends Activity {
    private static final String TAG = "ChooserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without EXTRA_INTENT both lists stay empty and the activity finishes without showing
        // anything.
        final Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        // A caller that sent no USER_ID is treated as user 0.
        final int userId = getIntent().getIntExtra("USER_ID", 0);
        final List<ResolveInfo> choices = new ArrayList<>();
        List<ResolveInfo> inside = target == null ? null
                : PluginPackageManager.getInstance().queryIntentActivities(target, null, 0, userId);
        if (inside != null) {
            choices.addAll(inside);
        }
        // Container apps fill the list first. An index below insideCount is a container app, which
        // decides both its label suffix and how start() launches it, so the order of choices must
        // not change.
        final int insideCount = choices.size();
        if (target != null) {
            for (ResolveInfo info : getPackageManager().queryIntentActivities(target, 0)) {
                // The host's own activities are left out of the system's list.
                if (!getPackageName().equals(info.activityInfo.packageName)) {
                    choices.add(info);
                }
            }
        }
        if (choices.isEmpty()) {
            finish();
            return;
        }
        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).loadLabel(getPackageManager());
            if (i < insideCount) {
                // The app title in full-width parentheses tells a container copy apart from the
                // same app installed outside.
                labels[i] = labels[i] + "（" + getString(R.string.app_title) + "）";
            }
        }
        // start() finishes the activity, and cancelling finishes it too.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE))
                .setItems(labels, (dialog, which) -> start(target, choices.get(which).activityInfo, which < insideCount, userId))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void start(Intent target, ActivityInfo choice, boolean inside, int userId) {
        ComponentName component = new ComponentName(choice.packageName, choice.name);
        // A copy of the target with the chosen component set; the target itself is left unchanged.
        Intent intent = new Intent(target).setComponent(component);
        try {
            if (inside) {
                // Container apps start through the engine under the caller's user id, with no
                // result receiver (request code -1).
                MSDocker.pluginManager().startMainActivityByService(intent, null, -1, null, null, userId);
            } else {
                IntentFixer.fix(intent);
                // This activity finishes at once, so FLAG_ACTIVITY_FORWARD_RESULT sends the chosen
                // app's result straight to whoever started the chooser.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            }
            // The caller hears the chosen component only after the start has not thrown; a failed
            // start skips this.
            IntentSender chosen = getIntent().getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
            if (chosen != null) {
                chosen.sendIntent(this, RESULT_OK, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, component), null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "start " + component + " " + e);
        }
        // Finishes whether the start worked or not.
        finish();
    }

    // ---- classifiers for the hooks' startActivity; true from an is*/targets* test lets the start go to the system unchanged

    public static boolean isChooserIntent(Intent intent) {
        return Intent.ACTION_CHOOSER.equals(intent.getAction());
    }

    /** A view intent: when it names an app outside the container, it leaves fixed by IntentFixer. */
    public static boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }

    /** A selector with categories, which the container's resolver does not read. */
    public static boolean needsCategoryFix(Intent intent) {
        // Both are needed: with no selector, or a selector without categories, there is nothing to
        // move.
        return intent.getSelector() != null && intent.getSelector().getCategories() != null;
    }

    /** Resolves by the selector: its action and categories take the place of the intent's. */
    public static void fixCategory(Intent intent) {
        // Precondition: needsCategoryFix is true. With no selector, or a selector without
        // categories, this throws NullPointerException.
        Intent selector = intent.getSelector();
        // The selector is cleared first, so afterwards the intent resolves by its own action and
        // categories alone.
        intent.setSelector(null);
        intent.setAction(selector.getAction());
        if (intent.getCategories() != null) {
            // This walks a copy because removeCategory changes the set that is being iterated.
            for (String category : new ArrayList<>(intent.getCategories())) {
                intent.removeCategory(category);
            }
        }
        for (String category : selector.getCategories()) {
            intent.addCategory(category);
        }
    }

    /**
     * A system settings screen about a container app (package: data or EXTRA_APP_PACKAGE) is pointed
     * at the host, the only package the system knows; true when the intent was rewritten.
     */
    public static boolean handleSystemIntent(int userId, Context context, Intent intent) {
        // Only actions under "android.settings." are touched; any other intent comes back false
        // and unchanged.
        if (intent.getAction() == null || !intent.getAction().startsWith("android.settings.")) {
            return false;
        }
        boolean rewritten = false;
        Uri data = intent.getData();
        // For "package:com.example.app" the scheme-specific part is "com.example.app".
        if (data != null && "package".equals(data.getScheme()) && isPlugin(data.getSchemeSpecificPart(), userId)) {
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            rewritten = true;
        }
        // This is checked apart from the data, so an intent that names the app both ways has both
        // rewritten.
        if (isPlugin(intent.getStringExtra(Settings.EXTRA_APP_PACKAGE), userId)) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            rewritten = true;
        }
        return rewritten;
    }

    /** A host activity declared in a plugin process ("&lt;host&gt;:Plugin&lt;N&gt;"): a stub, already redirected. */
    public static boolean isBoundProcessActivity(Intent intent) {
        ActivityInfo info = hostActivity(intent.getComponent());
        // The prefix is the host package plus ":Plugin", so "<host>:Plugin3" matches and the
        // host's main process does not.
        return info != null && info.processName != null && info.processName.startsWith(info.packageName + ":Plugin");
    }

    /** An activity the host itself declares. */
    public static boolean targetsHost(Intent intent, String hostPkg, String pluginPkg) {
        // The component must be in the host package and known to the package manager. An unknown
        // class name in the host package does not count.
        return intent.getComponent() != null && hostPkg.equals(intent.getComponent().getPackageName())
                && hostActivity(intent.getComponent()) != null;
    }

    /** An action in the host's or the framework's own namespace. */
    public static boolean isHostReserved(Intent intent, String hostPkg, String pluginPkg) {
        String action = intent.getAction();
        // The trailing dot means an action that equals the host package alone does not match.
        return action != null && (action.startsWith(hostPkg + ".") || action.startsWith("com.dralerio.droidplugin.action."));
    }

    /** An intent limited to the host package. */
    public static boolean isHostExempt(Intent intent, String hostPkg, String pluginPkg) {
        return hostPkg.equals(intent.getPackage());
    }

    /** An intent for the external host app that installs plugins (MSDocker.sHostPackageNamOfExternalInstallPlugin). */
    public static boolean isHostForwarded(Intent intent, String hostPkg, String pluginPkg) {
        // An explicit component wins over the package when both are set; with neither, the result
        // is false.
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return pkg != null && pkg.equals(MSDocker.sHostPackageNamOfExternalInstallPlugin);
    }

    /** A system screen about the host itself (package:&lt;host&gt; data). */
    public static boolean isHostSystemIntent(Intent intent, String hostPkg, String pluginPkg) {
        Uri data = intent.getData();
        // Only data that is exactly package:<host> matches.
        return data != null && "package".equals(data.getScheme()) && hostPkg.equals(data.getSchemeSpecificPart());
    }

    /** A selector aimed at the host. */
    public static boolean isHostDirectIntent(Intent intent, String hostPkg, String pluginPkg) {
        Intent selector = intent.getSelector();
        // Either the selector's package or its component's package may name the host.
        return selector != null && (hostPkg.equals(selector.getPackage())
                || selector.getComponent() != null && hostPkg.equals(selector.getComponent().getPackageName()));
    }

    /** Nothing to translate: a start keeps its scheme (ActivityTaskManagerHook, used from API 29, has no such step). */
    public static void translateScheme(Intent intent, Object[] args, int index) {
    }

    private static boolean isPlugin(String pkg, int userId) {
        return pkg != null && PluginPackageManager.getInstance().isPluginInstalled(pkg, userId);
    }

    private static ActivityInfo hostActivity(ComponentName component) {
        Context host = PluginApplication.getAppContext();
        // Components outside the host package get null without a package-manager lookup.
        if (component == null || !host.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            // NameNotFoundException means the host does not declare this activity.
            return host.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
