package unnamed;

import java.util.Collection;

public final class Iterables {
    public static int sizeOrDefault(Iterable iterable) {
        // A Collection gives its size. Any other Iterable gives 10 without iterating.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
