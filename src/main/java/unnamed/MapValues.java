package unnamed;

import java.util.Map;

public final class MapValues {
    public static int getInt(Map map, String key, int fallback) {
        Object value = map.get(key);
        // A Number is truncated by intValue, so 2.9 gives 2. A missing, null or non-numeric value
        // gives fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
