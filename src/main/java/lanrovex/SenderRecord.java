package lanrovex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PendingIntent sender a container app created (see PendingIntentManager).
 */
public class SenderRecord implements Parcelable {
    public final int uid;
    public final String callingPackage;
    public final int requestCode;
    public final String resolvedType;
    public final int flags;
    public final int type;
    public final int userId;

    public SenderRecord(int uid, String callingPackage, int requestCode, String resolvedType, int flags, int type, int userId) {
        this.uid = uid;
        this.callingPackage = callingPackage;
        this.requestCode = requestCode;
        this.resolvedType = resolvedType;
        this.flags = flags;
        this.type = type;
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(callingPackage);
        dest.writeInt(requestCode);
        dest.writeString(resolvedType);
        dest.writeInt(this.flags);
        dest.writeInt(type);
        dest.writeInt(userId);
    }

    public static final Creator<SenderRecord> CREATOR = new Creator<SenderRecord>() {
        @Override
        public SenderRecord createFromParcel(Parcel in) {
            return new SenderRecord(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public SenderRecord[] newArray(int size) {
            return new SenderRecord[size];
        }
    };
}
