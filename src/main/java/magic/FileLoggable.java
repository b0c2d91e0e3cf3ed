package magic;

/**
 * A log record written to a file of its own.
 */
public interface FileLoggable extends Loggable {
    String getFileName();

    byte[] getBytes();
}
