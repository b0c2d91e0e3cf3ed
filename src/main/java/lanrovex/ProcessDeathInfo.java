package lanrovex;

/**
 * A plugin process that died: its pid and uid, its container user and its stub process name.
 */
public class ProcessDeathInfo {
    public final int pid;
    public final int uid;
    public final int userId;
    /**
     * The stub process name, not the container app's own process name.
     */
    public final String processName;

    public ProcessDeathInfo(int pid, int uid, int userId, String processName) {
        this.pid = pid;
        this.uid = uid;
        this.userId = userId;
        this.processName = processName;
    }
}
