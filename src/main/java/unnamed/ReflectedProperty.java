package unnamed;

/**
 * Marker interface with no members; ReflectedValue extends it directly.
 */
public interface ReflectedProperty {
}
