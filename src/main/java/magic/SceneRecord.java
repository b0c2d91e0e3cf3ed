/*
 * A scene log record that can be both a Parcelable and a Gson-serialized object. The JSON keys
 * come from @SerializedName, and the parcel layout is fixed by matching field order in the
 * constructor and in writeToParcel. accepts returns true, so the record passes every tag check in
 * the channel chain.
 */
package magic;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SceneRecord implements Parcelable,Loggable{
    @SerializedName(value = "record_time")
    public Long recordTime;
    @SerializedName(value = "uptime")
    public Long uptime;
    @SerializedName(value = "activity")
    public String activity;
    @SerializedName(value = "process")
    public String process;
    @SerializedName(value = "active_duration")
    public Long activeDuration;
    @SerializedName(value = "extras")
    public HashMap extras;
    @SerializedName(value = "session_id")
    public String sessionId;

    public SceneRecord(){

    }
    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable Long is a
     * presence byte followed by the long only when that byte is non-zero.
     */
    protected SceneRecord(Parcel in) {
        if (in.readByte() == 0) {
            recordTime = null;
        } else {
            recordTime = in.readLong();
        }
        if (in.readByte() == 0) {
            uptime = null;
        } else {
            uptime = in.readLong();
        }
        activity = in.readString();
        process = in.readString();
        if (in.readByte() == 0) {
            activeDuration = null;
        } else {
            activeDuration = in.readLong();
        }
        // Map contents are resolved with this class's class loader.
        extras = in.readHashMap(getClass().getClassLoader());
        sessionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example: recordTime null and uptime 5 write byte 0, then byte 1 and the long 5. The reader
     * sees 0, sets null, and then reads 5 after the 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (recordTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(recordTime);
        }
        if (uptime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(uptime);
        }
        dest.writeString(activity);
        dest.writeString(process);
        if (activeDuration == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(activeDuration);
        }
        // Same order as the read side: extras after activeDuration, then sessionId.
        dest.writeMap(extras);
        dest.writeString(sessionId);
    }

    @SuppressWarnings("unused")
    public static final Creator<SceneRecord> CREATOR = new Creator<SceneRecord>() {
        @Override
        public SceneRecord createFromParcel(Parcel in) {
            return new SceneRecord(in);
        }

        @Override
        public SceneRecord[] newArray(int size) {
            return new SceneRecord[size];
        }
    };

    @Override
    public String toString() {
        return "SceneRecord{" +
                "recordTime=" + recordTime +
                ", uptime=" + uptime +
                ", activity='" + activity + '\'' +
                ", process='" + process + '\'' +
                ", active_duration=" + activeDuration +
                ", extras=" + extras +
                '}';
    }

    /**
     * Every tag is accepted, so the record passes the checks in all three channel stages.
     */
    @Override
    public boolean accepts(int tag) {
        return true;
    }
}
