package unnamed;

import java.util.LinkedHashMap;

public final class MapUtils {
    public static int initialCapacity(int size) {
        // Keeps size entries under the 0.75 load factor: 4 gives (int) 5.33 + 1 = 6.
        return (int) (size / 0.75f) + 1;
    }

    /**
     * Keeps argument order. A repeated key keeps its first position but takes the last value.
     */
    public static LinkedHashMap of(KeyValue... pairs) {
        LinkedHashMap map = new LinkedHashMap(initialCapacity(pairs.length));
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
