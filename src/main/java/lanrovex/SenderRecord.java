/*
 * Holds the uid and calling package of a sender's creator and carries them across binder calls as
 * a Parcelable.
 */
package lanrovex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PendingIntent sender a container app created (see PendingIntentManager): its creator.
 */
public class SenderRecord implements Parcelable {
    public final int uid;
    public final String callingPackage;

    public SenderRecord(int uid, String callingPackage) {
        this.uid = uid;
        this.callingPackage = callingPackage;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as an int, then a string, and createFromParcel reads them in the
        // same order, so the two must change together.
        dest.writeInt(uid);
        dest.writeString(callingPackage);
    }

    public static final Creator<SenderRecord> CREATOR = new Creator<SenderRecord>() {
        @Override
        public SenderRecord createFromParcel(Parcel in) {
            return new SenderRecord(in.readInt(), in.readString());
        }

        @Override
        public SenderRecord[] newArray(int size) {
            return new SenderRecord[size];
        }
    };
}
