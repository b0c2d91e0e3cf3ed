/*
 * Builds and parses wrapper intents that carry a plugin intent plus its uid, user id and target
 * data, so it can be sent to host components and rebuilt on the other side. Each wrapper has a
 * reader: wrapComponentIntent and wrapPackageIntent feed unwrapIntent and parseCallInfo through
 * "_docker_|_" extras, wrapUriIntent feeds parseIntentWrapFromExtras, wrapHttpIntent packs data
 * into the URI host and MIME type for parseIntentWrap, and wrapForLaunch hides its metadata in the
 * selector for parseLaunchExtras. parseLaunchExtras stashes fill-in and base bundles that
 * injectClassLoader later merges into the final extras. The three parse*Intent methods read a
 * different set of extras: "OldIntent", "target_info" and "target_vuid".
 */
package lanrovex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.helper.Log;

public final class DockerIntents {
    private static final String TAG = "DockerIntents";
    /**
     * Virtual uid taken from the "target_vuid" extra, or -1 when that extra is missing.
     */
    public final int vuid;
    /**
     * Component of the original intent, or one built from info's package and class name when the
     * original intent is implicit.
     */
    public final ComponentName component;
    public final ComponentInfo info;
    /**
     * The unwrapped original intent; unlike the other fields it is not final, so callers may
     * replace it.
     */
    public Intent intent;

    private DockerIntents(int vuid, Intent intent, ComponentName component, ComponentInfo info) {
        this.vuid = vuid;
        this.intent = intent;
        this.component = component;
        this.info = info;
    }

    /**
     * Returns null when intent is null, when it lacks the "OldIntent" extra, or when no
     * ActivityInfo can be found. A "target_info" extra is preferred; otherwise the plugin package
     * manager resolves the original intent for the calling uid and userId.
     */
    public static DockerIntents parseActivityIntent(@Nullable Intent intent, int userId) {
        if (intent == null) {
            return null;
        }
        int vuid = intent.getIntExtra("target_vuid", -1);
        Intent oldIntent = intent.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        if (oldIntent == null) {
            return null;
        }

        ActivityInfo info = intent.getParcelableExtra("target_info");
        if (info == null) {
            info = com.dralerio.droidplugin.pm.PluginPackageManager.getInstance().resolveActivityInfo(com.dralerio.droidplugin.core.PluginContextHolder.getCallingUid(), oldIntent, 0, userId);
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }
        // An explicit component in the original intent wins; for an implicit one, the resolved
        // info supplies the package and class.
        ComponentName component = oldIntent.getComponent();
        if (component == null) {
            component = new ComponentName(info.packageName, info.name);
        }
        return new DockerIntents(vuid, oldIntent, component, info);
    }

    /**
     * Same flow as parseActivityIntent, but it resolves a ServiceInfo and reads "target_vuid" only
     * when it builds the result.
     */
    public static DockerIntents parseServiceIntent(@Nullable Intent intent, int userId) {
        if (intent == null) {
            return null;
        }

        Intent oldIntent = intent.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        if (oldIntent == null) {
            return null;
        }
        ServiceInfo info = intent.getParcelableExtra("target_info");
        if (info == null) {
            info = com.dralerio.droidplugin.pm.PluginPackageManager.getInstance().resolveServiceInfo(com.dralerio.droidplugin.core.PluginContextHolder.getCallingUid(), oldIntent, 0, userId);
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }
        ComponentName component = oldIntent.getComponent();
        if (component == null) {
            component = new ComponentName(info.packageName, info.name);
        }
        return new DockerIntents(intent.getIntExtra("target_vuid", -1), oldIntent, component, info);
    }

    /**
     * Same flow, but without "target_info" the first match from the broadcast receiver query is
     * used; a null or empty match list leads to null.
     */
    public static DockerIntents parseReceiverIntent(@Nullable Intent intent, int userId) {
        if (intent == null) {
            return null;
        }

        Intent oldIntent = intent.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        if (oldIntent == null) {
            return null;
        }
        ActivityInfo info = intent.getParcelableExtra("target_info");
        if (info == null) {
            java.util.List<android.content.pm.ResolveInfo> receivers = com.dralerio.droidplugin.pm.PluginPackageManager.getInstance().queryBroadcastReceivers(com.dralerio.droidplugin.core.PluginContextHolder.getCallingUid(), oldIntent, null, 0, userId);
            info = receivers != null && !receivers.isEmpty() ? receivers.get(0).activityInfo : null;
            if (info == null) {
                Log.e(TAG, "target info is NULL! intent = " + oldIntent.toString());
                return null;
            }
        }
        ComponentName component = oldIntent.getComponent();
        if (component == null) {
            component = new ComponentName(info.packageName, info.name);
        }
        return new DockerIntents(intent.getIntExtra("target_vuid", -1), oldIntent, component, info);
    }

    /**
     * Example: host package "h", action "A" and flag 5 give "h_special_A_5".
     */
    public static String buildSpecialKey(String action, int flag) {
        return PluginApplication.getAppContext().getPackageName() + "_special_" + action + "_" + flag;
    }

    /**
     * Example: host package "h", packageName "p", pluginPackageName "q" and vuid 3 give
     * "h_docker_p_q_3_". wrapComponentIntent passes a class name and a user id into the last two
     * slots.
     */
    public static String buildDockerKey(String packageName, String pluginPackageName, int vuid) {
        return String.format("%s_docker_%s_%s_%d_", PluginApplication.getAppContext().getPackageName(), packageName,
                pluginPackageName, vuid);
    }

    /**
     * Points intent at the host class className and attaches the user id, this client's binder and
     * the caller token. The two binders go through IntentRef.putExtra, and parseLaunchExtras reads
     * them back with IntentRef.getIBinderExtra. The same intent is changed and returned.
     */
    public static Intent addCallerExtras(Intent intent, String className, IBinder token) {
        intent.setComponent(new ComponentName(PluginApplication.getAppContext().getPackageName(), className));
        intent.putExtra("USER_ID", DockerClient.getMyUserId());
        IntentRef.putExtra.invoke(intent, "_docker_|_caller_process_", DockerClient.getInstance().asBinder());
        IntentRef.putExtra.invoke(intent, "_docker_|_caller_activity_", token);
        return intent;
    }

    /**
     * Returns null for a null intent, or when the uid or user id extra is missing (-1). The
     * component and intent in the result may still be null.
     */
    public static CallInfo parseCallInfo(Intent intent) {
        if (intent == null) {
            return null;
        }
        CallInfo callInfo = new CallInfo();
        callInfo.uid = intent.getIntExtra("_docker_|_uid_", -1);
        if (callInfo.uid == -1) {
            return null;
        }
        callInfo.userId = intent.getIntExtra("_docker_|_userid_", -1);
        if (callInfo.userId == -1) {
            return null;
        }
        callInfo.component = intent.getParcelableExtra("_docker_|_component_");
        callInfo.intent = intent.getParcelableExtra("_docker_|_intent_");
        return callInfo;
    }

    /**
     * The action from buildDockerKey makes the outer intent specific to the component and user.
     * The inner intent is stored as a copy made with the Intent copy constructor. The result is
     * read back by parseCallInfo or unwrapIntent.
     */
    public static Intent wrapComponentIntent(int uid, ComponentName componentName, Intent intent, int userId) {
        Intent outerIntent = new Intent();
        outerIntent.setAction(buildDockerKey(componentName.getPackageName(), componentName.getClassName(), userId));
        outerIntent.putExtra("_docker_|_uid_", uid);
        outerIntent.putExtra("_docker_|_userid_", userId);
        outerIntent.putExtra("_docker_|_component_", componentName);
        outerIntent.putExtra("_docker_|_intent_", copyIntent(intent));
        return outerIntent;
    }

    /**
     * cloneFilter keeps the filter fields of wrappedIntent, such as action, data, type, categories
     * and component, but none of its extras; those travel inside the copied "_docker_|_intent_"
     * extra. When creator is given, unwrapIntent later applies it as the package.
     */
    public static Intent wrapPackageIntent(int uid, String creator, String packageName, Intent wrappedIntent, int userId) {
        Intent intent = wrappedIntent.cloneFilter();
        intent.putExtra("_docker_|_uid_", uid);
        intent.putExtra("_docker_|_userid_", userId);
        if (creator != null) {
            intent.putExtra("_docker_|_creator_", creator);
        }
        intent.setPackage(packageName);
        intent.putExtra("_docker_|_intent_", copyIntent(wrappedIntent));
        return intent;
    }

    /**
     * When the inner intent is explicit, its flattened component replaces the MIME type while the
     * data is kept. The outer intent targets the host trampoline activity. The inner intent
     * travels as a toUri(0) string, which parseIntentWrapFromExtras parses back.
     */
    public static Intent wrapUriIntent(int uid, Intent intent, int userId) {
        Intent outerIntent = intent.cloneFilter();
        if (intent.getComponent() != null) {
            outerIntent.setDataAndType(outerIntent.getData(), intent.getComponent().flattenToString());
        }
        outerIntent.setComponent(new ComponentName(DockerClient.getContext().getPackageName(), com.dralerio.droidplugin.HostComponents.trampolineActivity));
        outerIntent.putExtra("_docker_|_uid_", uid);
        outerIntent.putExtra("_docker_|_userid_", userId);
        outerIntent.putExtra("_docker_|_intent_", copyIntent(intent).toUri(0));
        return outerIntent;
    }

    // The user id travels as the URI host, the wrapped intent as the MIME type.
    public static Intent wrapHttpIntent(Intent wrappedIntent, int userId) {
        Intent outerIntent = wrappedIntent.cloneFilter();
        outerIntent.setComponent(new ComponentName(DockerClient.getContext().getPackageName(), com.dralerio.droidplugin.HostComponents.trampolineActivity));
        outerIntent.setDataAndType(Uri.parse("http://" + userId), copyIntent(wrappedIntent).toUri(0));
        return outerIntent;
    }

    /**
     * Reverses wrapHttpIntent. Any failure is logged and yields null: no data, a non-numeric host,
     * or an unparseable URI in the type. The uid is always -1, because this wrapper carries none.
     */
    public static IntentWrap parseIntentWrap(Intent intent) {
        IntentWrap intentWrap = null;
        try {
            Uri uri = intent.getData();
            int userId = Integer.parseInt(uri.getHost());
            Intent wrappedIntent = Intent.parseUri(intent.getType(), 0);
            // The rebuilt intent is made browsable and loses its component, its URI grant flags
            // and, on API 15 and above, its selector. It is then resolved from action, data and
            // categories rather than from a carried-over target.
            wrappedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            wrappedIntent.setComponent(null);
            clearUriGrantFlags(wrappedIntent);
            if (Build.VERSION.SDK_INT >= 15) {
                wrappedIntent.setSelector(null);
            }
            intentWrap = new IntentWrap(-1, userId, wrappedIntent);
        } catch (Exception e) {
            Log.e(TAG, " ignore" + e);
        }

        return intentWrap;
    }

    @SuppressLint({"WrongConstant"})
    public static Intent wrapForLaunch(Context context, int senderType, Intent wrappedIntent, String target) {
        Intent intent = null;
        if (senderType != ActivityManager.INTENT_SENDER_ACTIVITY_RESULT) {
            intent = wrappedIntent.cloneFilter();
            intent.setSourceBounds(wrappedIntent.getSourceBounds());
            if (Build.VERSION.SDK_INT >= 16) {
                intent.setClipData(wrappedIntent.getClipData());
            }
            // Only the four URI grant flags of the wrapped intent carry over; all its other flags
            // are dropped.
            intent.addFlags(wrappedIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            String originalType = intent.getType();
            ComponentName component = intent.getComponent();
            String type = originalType;
            // Example: type "image/png", target "com.x" and component "a/.B" give
            // "image/png:com.x:a/.B"; with no type the result is "com.x:a/.B". The marked type
            // makes intents for different targets or components differ under Intent.filterEquals.
            // parseLaunchExtras uses the stored original type to undo the mark.
            if (type != null) {
                type = type + ":" + target;
            } else {
                type = target;
            }

            if (component != null) {
                type = type + ":" + component.flattenToString();
            }
            intent.setDataAndType(intent.getData(), type);
            // Activity senders go to the host activity bridge, service and foreground-service
            // senders go to the service bridge, and every other sender type goes to the receiver
            // bridge.
            if (senderType == ActivityManager.INTENT_SENDER_ACTIVITY) {
                intent.setComponent(new ComponentName(context.getPackageName(), com.dralerio.droidplugin.HostComponents.activityBridge));
            } else if (senderType == ActivityManager.INTENT_SENDER_SERVICE || senderType == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE) {
                intent.setComponent(new ComponentName(context.getPackageName(), com.dralerio.droidplugin.HostComponents.serviceBridge));
            } else {
                intent.setComponent(new ComponentName(context.getPackageName(), com.dralerio.droidplugin.HostComponents.receiverBridge));
            }
            // The original intent and its metadata are carried in the selector.
            Intent selector = new Intent();
            selector.putExtra("_docker_|_uid_", DockerClient.getVirtualUid());
            selector.putExtra("_docker_|_intent_", wrappedIntent);
            selector.putExtra("_docker_|_creator_", target);
            selector.putExtra("_docker_|_original_type_", originalType);
            selector.putExtra("_docker_|_type_", type);
            selector.putExtra("_docker_|_userid_", DockerClient.getMyUserId());
            selector.putExtra("com.dopen.bridge.pending.get.type", senderType);
            // The package that cloneFilter copied is cleared, so only the host bridge component
            // addresses the intent.
            intent.setPackage(null);

            // Below API 15 no selector is attached, so parseLaunchExtras, which needs one, returns
            // null for such intents.
            if (Build.VERSION.SDK_INT >= 15) {
                intent.setSelector(selector);
            }
        }
        return intent;
    }

    @TargetApi(15)
    public static LaunchExtras parseLaunchExtras(Intent intent, boolean enableCallerExtras) {
        Intent selector = intent.getSelector();
        int uid = -1;
        if (selector == null) {
            return null;
        } else {
            try {
                uid = selector.getIntExtra("_docker_|_uid_", -1);
            } catch (Throwable e) {
                return null;
            }
            Intent oldIntent = null;
            try {
                oldIntent = selector.getParcelableExtra("_docker_|_intent_");
            } catch (Throwable e) {
                return null;
            }
            String mountTarget = null;
            try {
                mountTarget = selector.getStringExtra("_docker_|_creator_");
            } catch (Throwable e) {
                return null;
            }
            String originalType = null;
            try {
                originalType = selector.getStringExtra("_docker_|_original_type_");
            } catch (Throwable e) {
                return null;
            }
            int userId = -1;
            try {
                userId = selector.getIntExtra("_docker_|_userid_", -1);
            } catch (Throwable e) {
                return null;
            }
            if (userId < 0) {
                return null;
            } else {

                String intentType = null;
                try {
                    intentType = selector.getStringExtra("_docker_|_type_");
                } catch (Throwable e) {
                    return null;
                }

                if (uid >= 0 && oldIntent != null && mountTarget != null) {
                    // Starts from the filter fields of the delivered intent, then restores
                    // component, package, selector and flags from the original.
                    Intent wrappedIntent = intent.cloneFilter();
                    wrappedIntent.setComponent(oldIntent.getComponent());
                    wrappedIntent.setPackage(oldIntent.getPackage());
                    wrappedIntent.setSelector(oldIntent.getSelector());
                    wrappedIntent.setFlags(oldIntent.getFlags());
                    // When the delivered type still equals the marked type stored at wrap time,
                    // the original data and unmarked type are restored; otherwise the delivered
                    // type is kept.
                    if (TextUtils.equals(intentType, intent.getType())) {
                        wrappedIntent.setDataAndType(oldIntent.getData(), originalType);
                    }
                    // Clip data supplied at send time is kept only when the original intent had
                    // none; in that case FLAG_ACTIVITY_NEW_TASK from the delivered intent is
                    // carried over too.
                    if (Build.VERSION.SDK_INT > 15 && oldIntent.getClipData() == null && intent.getClipData() != null) {
                        wrappedIntent.setClipData(intent.getClipData());
                        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                            wrappedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }

                    // fillIn starts as the delivered intent's extras and base as the original's.
                    // When caller extras are enabled and both caller binders are present, fillIn
                    // is replaced by the nested "_docker_|_fill_in_" bundle. Errors in that block
                    // are ignored, so whatever was read before the error is kept.
                    Bundle fillIn = intent.getExtras();
                    Bundle base = oldIntent.getExtras();
                    IBinder callerActivity = null;
                    Bundle options = null;
                    com.dralerio.droidplugin.client.IPluginClient callerProcess = null;
                    if (fillIn != null && enableCallerExtras) {
                        try {
                            callerProcess = com.dralerio.droidplugin.client.IPluginClient.Stub.asInterface(IntentRef.getIBinderExtra.invoke(intent, "_docker_|_caller_process_"));
                            callerActivity = IntentRef.getIBinderExtra.invoke(intent, "_docker_|_caller_activity_");
                            options = intent.getBundleExtra("_docker_|_options_");
                            if (callerProcess != null && callerActivity != null) {
                                fillIn = intent.getBundleExtra("_docker_|_fill_in_");
                            }
                        } catch (Throwable e) {
                        }
                    } else {
                        callerProcess = null;
                        callerActivity = null;
                        options = null;
                    }

                    // Both bundles are stored under their own keys, so injectClassLoader can merge
                    // them once the plugin class loader is known.
                    if (fillIn != null) {
                        wrappedIntent.putExtra("_docker_|_fill_in_", fillIn);
                    }

                    if (base != null) {
                        wrappedIntent.putExtra("_docker_|_base_", base);
                    }

                    return new LaunchExtras(uid, mountTarget, wrappedIntent, fillIn, base, callerProcess, callerActivity, options, userId);
                } else {
                    return null;
                }
            }
        }
    }

    public static boolean initDocker(Context context, String authority, String arg, Bundle bundle) {
        return com.dralerio.droidplugin.utils.SafeProviderCall.call(context, Uri.parse("content://" + authority), "_docker_|_init_", arg, bundle) != null;
    }

    private static Intent copyIntent(Intent src) {
        return new Intent(src);
    }

    /**
     * Removes the read, write, persistable and prefix grant flags and keeps all other flags, so
     * the rebuilt intent carries no URI grants.
     */
    private static void clearUriGrantFlags(Intent intent) {
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    /**
     * Reverses wrapUriIntent. Returns null when the uid extra is missing or below 0, or when the
     * stored URI string is missing or cannot be parsed. targetUserId may still be -1 in the
     * result.
     */
    public static IntentWrap parseIntentWrapFromExtras(Intent intent) {
        IntentWrap intentWrap = null;
        int uid = intent.getIntExtra("_docker_|_uid_", -1);
        int targetUserId = intent.getIntExtra("_docker_|_userid_", -1);
        if (uid >= 0) {
            try {
                Intent wrappedIntent = Intent.parseUri(intent.getStringExtra("_docker_|_intent_"), 0);
                wrappedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                wrappedIntent.setComponent(null);
                clearUriGrantFlags(wrappedIntent);
                if (Build.VERSION.SDK_INT >= 15) {
                    wrappedIntent.setSelector(null);
                }
                intentWrap = new IntentWrap(uid, targetUserId, wrappedIntent);
            } catch (Exception e) {
            }
        }

        return intentWrap;
    }

    /**
     * Returns the wrapper itself when it has no "_docker_|_intent_" extra, and null when reading
     * that extra throws. A creator extra sets the inner intent's package and a component extra
     * overrides its component; both changes are made on the inner object in place.
     */
    public static Intent unwrapIntent(Intent wrapIntent) {
        Intent intent = null;
        try {
            intent = wrapIntent.getParcelableExtra("_docker_|_intent_");
        } catch (Throwable e) {
            return null;
        }
        if (intent == null) {
            return wrapIntent;
        } else {
            String mountTarget = wrapIntent.getStringExtra("_docker_|_creator_");
            if (mountTarget != null) {
                intent.setPackage(mountTarget);
            }

            ComponentName component = wrapIntent.getParcelableExtra("_docker_|_component_");
            if (component != null) {
                intent.setComponent(component);
            }

            return intent;
        }
    }

    /**
     * Sets classLoader on the intent and on the nested fill-in and base bundles so plugin
     * Parcelable classes can be read, then replaces the extras with the merged bundle. putAll
     * copies base into fillIn, so base wins on duplicate keys: fillIn {a=1,b=2} with base {b=3}
     * gives {a=1,b=3}. replaceExtras drops every other top-level extra. On a throw, the intent is
     * returned as it stands.
     */
    public static Intent injectClassLoader(Intent intent, ClassLoader classLoader) {
        Intent retval = null;
        intent.setExtrasClassLoader(classLoader);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return intent;
        }
        try {
            Bundle fillIn = extras.getBundle("_docker_|_fill_in_");
            Bundle base = extras.getBundle("_docker_|_base_");
            if (fillIn != null || base != null) {
                Bundle bundle;
                if (fillIn != null) {
                    fillIn.setClassLoader(classLoader);
                }

                if (base != null) {
                    base.setClassLoader(classLoader);
                }

                if (fillIn != null && base != null) {
                    fillIn.putAll(base);
                }

                if (fillIn != null) {
                    bundle = fillIn;
                } else {
                    bundle = base;
                }

                intent.replaceExtras(bundle);
                retval = intent;
            } else {
                retval = intent;
            }
        } catch (Throwable e) {
            retval = intent;
        }
        return retval;
    }

    /**
     * Result of parseIntentWrap and parseIntentWrapFromExtras; uid is -1 when it comes from an
     * HTTP wrapper.
     */
    public static class IntentWrap {
        public final Intent intent;
        public final int uid;
        public final int userId;

        public IntentWrap(int uid, int userId, Intent intent) {
            this.uid = uid;
            this.intent = intent;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "IntentWrap{" +
                    "uid=" + this.uid +
                    ", intent=" + this.intent +
                    ", userId=" + this.userId +
                    '}';
        }
    }

    /**
     * Filled by parseCallInfo, where uid and userId are never -1 but component and intent may be
     * null.
     */
    public static class CallInfo {
        public int uid;
        public int userId;
        public ComponentName component;
        public Intent intent;
    }

    /**
     * Result of parseLaunchExtras; callerProcess, callerActivity and options can be non-null only
     * when caller extras were enabled and the delivered intent had extras.
     */
    public static class LaunchExtras {
        public final Bundle base;
        public final Bundle fillIn;
        public final int uid;
        public final String mountTarget;
        public final Intent intent;
        public final IBinder callerActivity;
        public final com.dralerio.droidplugin.client.IPluginClient callerProcess;
        public final Bundle options;
        public final int userId;

        public LaunchExtras(int uid, String mountTarget, Intent intent, Bundle fillIn, Bundle base, com.dralerio.droidplugin.client.IPluginClient callerProcess, IBinder callerActivity, Bundle options, int userId) {
            this.uid = uid;
            this.mountTarget = mountTarget;
            this.intent = intent;
            this.fillIn = fillIn;
            this.base = base;
            this.callerProcess = callerProcess;
            this.callerActivity = callerActivity;
            this.options = options;
            this.userId = userId;
        }

        /**
         * Checks a copy of fillIn; any throw, for example while unparceling, gives false. The
         * system adds Intent.EXTRA_ALARM_COUNT when an alarm's PendingIntent fires, so true marks
         * a launch delivered by an alarm.
         */
        public boolean hasAlarmCount() {
            if (this.fillIn != null) {
                try {
                    return new Bundle(this.fillIn).containsKey(Intent.EXTRA_ALARM_COUNT);
                } catch (Throwable th) {
                    return false;
                }
            }
            return false;
        }
    }
}
