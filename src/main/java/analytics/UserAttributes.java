package analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user attributes the app sets, sent with the common request parameters.
 */
public class UserAttributes {

    private static final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public static Map<String, Object> getAttributes() {
        return attributes;
    }
}
