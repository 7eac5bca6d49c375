package unnamed;

public interface Reflective {
    /**
     * Exposes the owner's simple name; declared as Object, not String.
     */
    Object getOwnerSimpleName();
}
