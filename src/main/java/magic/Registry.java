package magic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The log ids known to App.lookup, each with its entry.
 */
class Registry {
    static final Map<String, App.BaseEntry> entries = new ConcurrentHashMap<>();

    static App.BaseEntry create(String name) {
        App.BaseEntry entry = new App.BaseEntry();
        // putIfAbsent makes concurrent calls for one name share the first entry stored.
        App.BaseEntry old = entries.putIfAbsent(name, entry);
        return old != null ? old : entry;
    }
}
