package unnamed;

/**
 * Declares no fields or methods; instances carry no data at all.
 */
public final class Message {
}
