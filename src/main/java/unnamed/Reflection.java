package unnamed;

public final class Reflection {
    /**
     * One shared instance through factory; the class holds no state.
     */
    public static final Reflection factory = new Reflection();
}
