/*
 * Holds restoration bytes and flags for the "flutter/restoration" binary channel, which it creates
 * in its constructor and binds to a handler built around this object.
 */
package unnamed;

import java.util.HashMap;

public final class RestorationState {
    public byte[] data;
    public boolean enabled;
    public boolean restored;
    public Result reply;
    public final BinaryChannel channel;
    public final boolean persistent;

    public RestorationState(Registry registry, boolean persistent) {
        BinaryChannel binaryChannel = new BinaryChannel(registry, "flutter/restoration", StandardCodecs.INSTANCE, 10);
        this.enabled = false;
        this.restored = false;
        ChannelHandler handler = new ChannelHandler(24, this);
        this.channel = binaryChannel;
        this.persistent = persistent;
        // The handler is attached last, once every field it may read has been set.
        binaryChannel.setHandler(handler);
    }

    /**
     * Builds a reply map with "enabled" always true and "data" set to the given bytes, which may
     * be null.
     */
    public static HashMap toMap(byte[] bytes) {
        HashMap hashMap = new HashMap();
        hashMap.put("enabled", Boolean.TRUE);
        hashMap.put("data", bytes);
        return hashMap;
    }
}
