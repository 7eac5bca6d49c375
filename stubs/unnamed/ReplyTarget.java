// Stand-in for the Flutter engine's key event channel: told whether the Dart side handled an event.
package unnamed;

public interface ReplyTarget {
    void setHandled(boolean handled);
}
