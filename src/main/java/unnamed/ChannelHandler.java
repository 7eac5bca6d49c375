package unnamed;

/**
 * Serves restoration "put" and "get" from the shared RestorationState.
 */
public final class ChannelHandler implements MethodHandler {
    private final RestorationState state;

    public ChannelHandler(int kind, RestorationState state) {
        this.state = state;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if ("put".equals(call.method)) {
            // Replaces the stored bytes. Arguments that are not a byte[] throw ClassCastException.
            state.data = (byte[]) call.arguments;
            result.success(null);
        } else if ("get".equals(call.method)) {
            state.restored = true;
            // Answers at once when enabled or not persistent. Otherwise the reply is kept for a
            // later answer.
            if (state.enabled || !state.persistent) {
                result.success(RestorationState.toMap(state.data));
            } else {
                state.reply = result;
            }
        } else {
            result.notImplemented();
        }
    }
}
