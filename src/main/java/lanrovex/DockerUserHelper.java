package lanrovex;

/**
 * Tells container users from the special user handles (all, current, null), which are negative.
 */
public class DockerUserHelper {
    /**
     * Zero and every positive id count as container users; only negative ids are excluded.
     */
    public static boolean isDockerUser(int userId) {
        return userId >= 0;
    }
}
