package unnamed;

public abstract class PropertyReference {
    public final Object receiver;
    public final String name;
    public final String signature;
    public ReflectedProperty reflected;
    private final Class owner;

    /**
     * Stores receiver, owner, name and signature for subclasses. topLevel is not kept. reflected
     * starts null.
     */
    public PropertyReference(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    public Class getOwner() {
        return owner;
    }

    public abstract ReflectedProperty compute();
}
