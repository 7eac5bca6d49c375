/*
 * Contract for turning a Message into a result and sending a reply object.
 */
package unnamed;

public interface MessageHandler {
    Object handleMessage(Message message);

    void reply(Object obj);
}
