package com.dralerio.droidplugin.stub;

import android.os.Binder;

/**
 * A token made in the plugin process and never known to the system (the service token
 * PluginClientHelper.createService passes to Service.attach): calls that hand it to the activity
 * manager are swallowed.
 */
public class PluginStub extends Binder {
}
