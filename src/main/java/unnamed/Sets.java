package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class Sets {
    public static LinkedHashSet set(Collection items) {
        // Copies in iteration order; a duplicate keeps its first position.
        return new LinkedHashSet(items);
    }
}
