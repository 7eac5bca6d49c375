package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySet {
    /**
     * Shared immutable empty set; any add throws UnsupportedOperationException.
     */
    public static final Set INSTANCE = Collections.emptySet();
}
