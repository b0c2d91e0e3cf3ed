package magic;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed upload parameters of one log id.
 */
public class Base {
    private final Map<Object, Object> params = new HashMap<>();

    /**
     * The live map is returned, and callers fill it in place.
     */
    public Map<Object, Object> getParams() {
        return params;
    }
}
