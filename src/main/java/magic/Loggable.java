package magic;

/**
 * A log record; each step of the log chain asks whether it takes the record (1 file, 2 HTTP, 3 head).
 */
public interface Loggable {
    /**
     * Returns true when the step with this tag should handle the record.
     */
    boolean accepts(int tag);
}
