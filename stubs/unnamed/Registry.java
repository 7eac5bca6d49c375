// Stand-in for the Flutter engine's messenger and the types its callers use, delivering calls in-process.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each call straight to the handler stored under its channel name, on the caller's thread,
 * without encoding it.
 */
public final class Registry {
    private final Map<String, MethodHandler> handlers = new HashMap<>();

    public void setHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, Result result) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    // the listener gets the success value, else null
    public void send(String channel, Object message, ReplyListener listener) {
        send(channel, new MethodCall(null, message), new Result() {
            @Override
            public void success(Object result) {
                listener.onMessage(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                listener.onMessage(null);
            }

            @Override
            public void notImplemented() {
                listener.onMessage(null);
            }
        });
    }
}

interface MethodHandler {
    void onMethodCall(MethodCall call, Result result);
}

interface ReplyListener {
    void onMessage(Object reply);
}

enum StandardCodecs {
    INSTANCE
}

final class BinaryChannel {
    private final Registry registry;
    private final String name;

    /**
     * Codec and kind are ignored, so nothing is encoded, unlike Flutter channels.
     */
    BinaryChannel(Registry registry, String name, StandardCodecs codec, int kind) {
        this.registry = registry;
        this.name = name;
    }

    void setHandler(MethodHandler handler) {
        registry.setHandler(name, handler);
    }
}
