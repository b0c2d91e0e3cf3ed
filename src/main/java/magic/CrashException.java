/*
 * An IOException subtype that carries only a message.
 */
package magic;

import java.io.IOException;

public final class CrashException extends IOException {
    public CrashException(String str) {
        super(str);
    }
}
