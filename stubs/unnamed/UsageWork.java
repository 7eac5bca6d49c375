// Stand-in for the work-scheduling library and the types its callers use. A worker has a (Context)
// constructor and is a Callable<Boolean> that answers false to be tried again.
package unnamed;

import android.content.Context;
import android.net.*;

import java.util.*;
import java.util.concurrent.*;

/**
 * Runs each named periodic job on its own scheduled thread and retries a failed run with growing
 * delays until one succeeds.
 */
public final class UsageWork {
    private static final Map<Context, UsageWork> all = new HashMap<>();
    final Configuration configuration = new Configuration();
    final TaskExecutor taskExecutor = new TaskExecutor();
    final Map<String, ScheduledExecutorService> timers = new HashMap<>();
    private final Context context;

    private UsageWork(Context context) {
        this.context = context;
    }

    static synchronized UsageWork get(Context context) {
        return all.computeIfAbsent(context.getApplicationContext(), UsageWork::new);
    }

    synchronized void enqueueUniqueWork(String name, PeriodicWork work) {
        cancelUniqueWork(name);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timers.put(name, timer);
        // The first run starts at once, and same-named work is always replaced; the timers live
        // only in this process, unlike WorkManager, which persists its queue.
        timer.scheduleAtFixedRate(() -> run(timer, work, 0), 0L, work.intervalHours, TimeUnit.HOURS);
    }

    synchronized void cancelUniqueWork(String name) {
        ScheduledExecutorService timer = timers.remove(name);
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    private void run(ScheduledExecutorService timer, PeriodicWork work, int failures) {
        // An offline run is dropped until the next interval, whereas WorkManager holds work until
        // its network constraint is met.
        if (work.spec.constraints != null && work.spec.constraints.networkType == NetworkType.CONNECTED) {
            NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return;
            }
        }
        boolean done;
        try {
            done = ((Callable<Boolean>) work.worker.getConstructor(Context.class).newInstance(context)).call();
        } catch (Exception e) {
            done = false;
        }
        // the delay doubles with each failed try in a row, up to 5 hours
        if (!done && !timer.isShutdown()) {
            // The backoff policy is never read, so delays always grow exponentially.
            timer.schedule(() -> run(timer, work, failures + 1), Math.min(work.spec.backoffDelay << Math.min(failures, 10), 18000000L), TimeUnit.MILLISECONDS);
        }
    }

    static final class Configuration {
        final Object tracer = new Object();
    }

    static final class TaskExecutor {
        final SerialExecutor serialExecutor = new SerialExecutor();
    }
}

enum NetworkType {
    CONNECTED
}

enum BackoffPolicy {
    EXPONENTIAL
}

final class NetworkRequestHolder {
    NetworkRequestHolder(Object request) {
    }
}

final class Constraints {
    final NetworkType networkType;

    Constraints(NetworkRequestHolder request, NetworkType networkType, boolean charging, boolean deviceIdle, boolean batteryNotLow, boolean storageNotLow, long contentDelay, long contentMaxDelay, Set contentUris) {
        this.networkType = networkType;
    }
}

final class JobConfig {
    Constraints constraints;
    BackoffPolicy backoffPolicy;
    long backoffDelay;
}

class PeriodicWork {
    final JobConfig spec = new JobConfig();
    final Class worker;
    final long intervalHours;

    PeriodicWork(Class worker, long intervalHours) {
        this.worker = worker;
        this.intervalHours = intervalHours;
    }
}

final class PeriodicWorkBuilder extends PeriodicWork {
    boolean backoffCriteriaSet;

    PeriodicWorkBuilder(Class worker, long intervalHours) {
        super(worker, intervalHours);
    }

    PeriodicWork build() {
        return this;
    }
}

final class SerialExecutor extends ThreadPoolExecutor {
    SerialExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}

final class Operations {
    static void launch(Object tracer, String label, SerialExecutor executor, Runnable task) {
        executor.execute(task);
    }
}

final class WorkTask implements Runnable {
    private final String name;
    private final UsageWork usageWork;

    WorkTask(int kind, String name, UsageWork usageWork) {
        this.name = name;
        this.usageWork = usageWork;
    }

    @Override
    public void run() {
        usageWork.cancelUniqueWork(name);
    }
}
