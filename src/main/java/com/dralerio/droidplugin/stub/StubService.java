package com.dralerio.droidplugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dralerio.droidplugin.client.ServiceConnectionRegistry;

/**
 * The stub service of a stub process ("<pkg>:Plugin<N>"): runs the container app's services
 * (ServiceConnectionRegistry unwraps the intents). The host also starts it with a bare intent
 * just to bring the process up.
 */
public class StubService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every call goes to the registry, including the bare start intent. The stub keeps no
        // state of its own.
        return ServiceConnectionRegistry.getInstance().onStartCommand(this, intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return ServiceConnectionRegistry.getInstance().onBind(this, intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return ServiceConnectionRegistry.getInstance().onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The registry tears down first, while the stub service is still alive.
        ServiceConnectionRegistry.getInstance().onDestroy();
        super.onDestroy();
    }

    public static class P1 extends StubService {
    }

    public static class P2 extends StubService {
    }

    public static class P3 extends StubService {
    }
}
