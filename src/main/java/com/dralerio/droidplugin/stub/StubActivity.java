package com.dralerio.droidplugin.stub;

import android.app.Activity;
import android.os.Bundle;

/**
 * The stub activities of the stub processes ("<pkg>:Plugin<N>", AndroidManifest.xml). The
 * container app's activity takes a stub's place when it is launched; a stub started on its own
 * just finishes. The class names tell the window traits lanrovex.ComponentResolver picks by.
 */
public class StubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing right away means a stub started on its own shows nothing.
        finish();
    }

    /**
     * Each set has the same four traits; sets 1 to 3 differ only in name.
     */
    public static class Standard1 extends StubActivity {
    }

    public static class Translucent1 extends StubActivity {
    }

    public static class Landscape1 extends StubActivity {
    }

    public static class TranslucentLandscape1 extends StubActivity {
    }

    public static class Standard2 extends StubActivity {
    }

    public static class Translucent2 extends StubActivity {
    }

    public static class Landscape2 extends StubActivity {
    }

    public static class TranslucentLandscape2 extends StubActivity {
    }

    public static class Standard3 extends StubActivity {
    }

    public static class Translucent3 extends StubActivity {
    }

    public static class Landscape3 extends StubActivity {
    }

    public static class TranslucentLandscape3 extends StubActivity {
    }
}
