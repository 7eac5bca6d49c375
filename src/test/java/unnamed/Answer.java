package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Keeps the latest reply as a printable value. Errors become "error CODE: message".
 */
public final class Answer implements Result {
    /**
     * Volatile, because replies can come from a background thread while await polls.
     */
    private volatile Object value;
    private volatile boolean done;

    public Object await() throws InterruptedException {
        // Idles the main looper every 20 ms so that posted answers run. It gives up after 5000 ms.
        for (long end = System.currentTimeMillis() + 5000; !done && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done ? value : "no answer";
    }

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        value = "error " + code + ": " + message;
        done = true;
    }

    @Override
    public void notImplemented() {
        value = "notImplemented";
        done = true;
    }
}
