package lanrovex;

import java.util.List;

/**
 * The answer of a ProcessTable query.
 */
public class ProcessQueryResult<T> {
    /**
     * Stored as passed, not copied; ProcessTable always hands over a fresh list.
     */
    public final List<T> list;

    public ProcessQueryResult(List<T> list) {
        this.list = list;
    }
}
