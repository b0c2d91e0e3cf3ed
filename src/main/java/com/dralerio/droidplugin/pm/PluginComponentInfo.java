/*
 * Immutable parcelable triple of package, process and class name, built either from a framework
 * ComponentInfo or from three strings directly.
 */
package com.dralerio.droidplugin.pm;

import android.content.pm.ComponentInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A container app's component as the process manager needs it: which package, in which of its
 * processes (the package name when the manifest names none).
 */
public class PluginComponentInfo implements Parcelable {
    public final String packageName;
    public final String processName;
    public final String className;

    public PluginComponentInfo(ComponentInfo info) {
        // A component with no process of its own runs in the package's default process, so the
        // package name fills in; e.g. a null processName for com.example.app gives
        // "com.example.app".
        this(info.packageName, info.processName != null ? info.processName : info.packageName, info.name);
    }

    public PluginComponentInfo(String packageName, String processName, String className) {
        this.packageName = packageName;
        this.processName = processName;
        this.className = className;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR: package, then process, then class.
        dest.writeString(packageName);
        dest.writeString(processName);
        dest.writeString(className);
    }

    public static final Creator<PluginComponentInfo> CREATOR = new Creator<PluginComponentInfo>() {
        @Override
        public PluginComponentInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back in the order
            // they were written.
            return new PluginComponentInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PluginComponentInfo[] newArray(int size) {
            return new PluginComponentInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PluginComponentInfo{" + packageName + "/" + className + " in " + processName + "}";
    }
}
