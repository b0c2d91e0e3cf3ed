/*
 * Exposes a process-wide LogBackend through a synchronized accessor.
 */
package magic;

public interface LogBackend {

    // Instance 类用于延迟存取
    class Instance {
        public static volatile LogBackend instance;
        /**
         * Creates a DefaultLogBackend on first call unless the public field was already assigned;
         * whichever value is there is returned from then on.
         */
        public static synchronized LogBackend get() {
            if (instance != null) {
                return instance;
            }

            instance = new DefaultLogBackend();
            return instance;
        }
    }
}
