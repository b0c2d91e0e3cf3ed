package magic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the crash SDK's upgrade-alert handler (broadcast ACTION_APP_UPGRADE_ALERT_<pkg>).
 * The SDK's server that sends the alert, and the upgrade it points to, can't be had, so the alert
 * is only logged.
 */
public class UpgradeAlertHandler {
    private final Intent intent;
    private final CrashCallback callback;

    public UpgradeAlertHandler(Context context, Intent intent, CrashCallback callback) {
        this.intent = intent;
        this.callback = callback;
    }

    public void handle() {
        Log.i("UpgradeAlertHandler", "upgrade alert for " + callback.getProductName() + " "
                + callback.getVersion() + ": " + intent.getAction() + " " + intent.getExtras());
    }
}
