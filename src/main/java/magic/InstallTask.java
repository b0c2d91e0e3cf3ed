package magic;

/**
 * What waits for a container install to finish: type 0 a launch (LaunchTask), type 1 a data
 * transfer (DataTransferTask).
 */
public abstract class InstallTask {
    /**
     * Callers branch on this value, so each subclass returns a fixed constant.
     */
    public abstract int getType();
}
