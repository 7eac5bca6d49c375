package unnamed;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class Utils {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static long coerceIn(long value, long min, long max) {
        // Clamps into [min, max]. If min > max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns maps of package, event_type and timestamp for events from since up to now, only for
     * packages in the set.
     */
    public static List queryUsageEvents(Context context, Set packages, long since) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = manager.queryEvents(since, System.currentTimeMillis());
        ArrayList list = new ArrayList();
        // One Event is reused. Its values are copied into a map before the next getNextEvent
        // overwrites it.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (packages.contains(event.getPackageName())) {
                list.add(MapUtils.of(new KeyValue("package", event.getPackageName()), new KeyValue("event_type", event.getEventType()), new KeyValue("timestamp", event.getTimeStamp())));
            }
        }
        return list;
    }

    public static String hex(byte[] digest) {
        // Signum 1 reads the bytes as unsigned. %064x pads with leading zeros, so a 32-byte digest
        // always gives 64 lowercase chars.
        return String.format("%064x", new BigInteger(1, digest));
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed, even when read or write throws.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
