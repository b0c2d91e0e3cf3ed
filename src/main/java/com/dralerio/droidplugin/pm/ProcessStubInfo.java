/*
 * Carries one stub process and the container app assigned to it across Binder as a Parcelable.
 * writeToParcel and CREATOR must handle the four fields in the same order: three strings, then the
 * user id.
 */
package com.dralerio.droidplugin.pm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stub process and the container app (package, process, user) the host assigned to it.
 */
public class ProcessStubInfo implements Parcelable {
    public final String stubProcessName;
    public final String targetProcessName;
    public final String packageName;
    public final int userId;

    public ProcessStubInfo(String stubProcessName, String targetProcessName, String packageName, int userId) {
        this.stubProcessName = stubProcessName;
        this.targetProcessName = targetProcessName;
        this.packageName = packageName;
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stubProcessName);
        dest.writeString(targetProcessName);
        dest.writeString(packageName);
        dest.writeInt(userId);
    }

    public static final Creator<ProcessStubInfo> CREATOR = new Creator<ProcessStubInfo>() {
        @Override
        public ProcessStubInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads come back in the order
            // writeToParcel wrote them. Reordering the constructor's parameters would silently
            // swap the names.
            return new ProcessStubInfo(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public ProcessStubInfo[] newArray(int size) {
            return new ProcessStubInfo[size];
        }
    };
}
