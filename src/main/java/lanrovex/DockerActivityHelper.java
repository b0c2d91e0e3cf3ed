package lanrovex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dralerio.droidplugin.client.DockerClient;
import com.qihoo.msdocker.report.MSReporter;

/** Reports ("opl") a cloned app's start of an activity outside the container or through the chooser. */
public final class DockerActivityHelper {
    public static void markAutoStart(int userId, Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        String target = component != null ? component.flattenToShortString()
                : intent.getPackage() != null ? intent.getPackage() : intent.getAction();
        // The payload is userId:clonePackage->target, e.g. "0:com.a->com.b/.Main". The target
        // falls back from component to package to action, and with none of them it reads "null".
        MSReporter.onEvent(context, "opl", userId + ":" + DockerClient.getPackageName() + "->" + target, 1);
    }
}
