/*
 * Wraps a list of RunningTaskInfo so the whole list crosses the engine binder as one Parcelable,
 * going in to filterTasks and coming back out. writeToParcel and CREATOR must stay symmetric: a
 * typed list is written, then read back with RunningTaskInfo's creator.
 */
package lanrovex;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The system's running-task list on its way to the host, which shows the container's activities
 * in place of the stubs (ActivityStack.adjustRunningTasks).
 */
public class ActivityToken implements Parcelable {
    private final List<ActivityManager.RunningTaskInfo> tasks;

    public ActivityToken(List<ActivityManager.RunningTaskInfo> tasks) {
        this.tasks = tasks;
    }

    public List<ActivityManager.RunningTaskInfo> getTasks() {
        return tasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a null marker, and createTypedArrayList gives null back on the
        // other side.
        dest.writeTypedList(tasks);
    }

    public static final Creator<ActivityToken> CREATOR = new Creator<ActivityToken>() {
        @Override
        public ActivityToken createFromParcel(Parcel in) {
            return new ActivityToken(in.createTypedArrayList(ActivityManager.RunningTaskInfo.CREATOR));
        }

        @Override
        public ActivityToken[] newArray(int size) {
            return new ActivityToken[size];
        }
    };
}
