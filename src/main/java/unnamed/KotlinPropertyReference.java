/*
 * Represents a property reference identified by owner class, name, signature and bound receiver,
 * and works without a reflection library. getReflected caches and returns the object itself. When
 * it does, toString reports that Kotlin reflection is not available. Equality compares these four
 * parts with another reference of this class, and otherwise defers to the other object's equals.
 */
package unnamed;

public final class KotlinPropertyReference extends PropertyReference implements Reflective, ReflectedValue {
    public final boolean adapted;

    public KotlinPropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags becomes the boolean passed to the superclass; the other bits are ignored.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.adapted = false;
    }

    @Override
    public final Object getOwnerSimpleName() {
        return getOwner().getSimpleName();
    }

    @Override
    public final ReflectedProperty compute() {
        // getClass fails with NullPointerException if factory is null; otherwise the result is
        // this object.
        Reflection.factory.getClass();
        return this;
    }

    @Override
    public final boolean equals(Object obj) {
        ReflectedProperty reflected;
        if (obj == this) {
            return true;
        }
        if (obj instanceof KotlinPropertyReference) {
            KotlinPropertyReference other = (KotlinPropertyReference) obj;
            return getOwner().equals(other.getOwner()) && this.name.equals(other.name) && this.signature.equals(other.signature) && Utils.areEqual(this.receiver, other.receiver);
        } else if (obj instanceof ReflectedValue) {
            reflected = getReflected();
        } else {
            return false;
        }
        return obj.equals(reflected);
    }

    public final ReflectedProperty getReflected() {
        if (this.adapted) {
            return this;
        }
        ReflectedProperty reflectedProperty = this.reflected;
        if (reflectedProperty != null) {
            return reflectedProperty;
        }
        compute();
        this.reflected = this;
        return this;
    }

    @Override
    public final int hashCode() {
        // Combines owner, name and signature with a factor of 31. The receiver is left out, so
        // references that differ only in receiver share a hash, which equals permits.
        return this.signature.hashCode() + ((this.name.hashCode() + (getOwner().hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        ReflectedProperty reflected = getReflected();
        if (reflected == this) {
            return "property " + this.name + " (Kotlin reflection is not available)";
        }
        return reflected.toString();
    }
}
