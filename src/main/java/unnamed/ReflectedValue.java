package unnamed;

/**
 * Subtype of ReflectedProperty that declares no members of its own.
 */
public interface ReflectedValue extends ReflectedProperty {
}
