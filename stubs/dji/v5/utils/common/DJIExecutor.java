/* Stand-in for the drone SDK's shared thread pools, one per purpose. */
package dji.v5.utils.common;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily makes one cached pool of daemon threads per Purpose and reuses it.
 */
public class DJIExecutor {
    public enum Purpose {
        URGENT
    }

    private static final Map<Purpose, ExecutorService> EXECUTORS = new EnumMap<>(Purpose.class);

    public static synchronized ExecutorService getExecutorFor(Purpose purpose) {
        ExecutorService executor = EXECUTORS.get(purpose);
        if (executor == null) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "DJIExecutor-" + purpose);
                t.setDaemon(true);
                return t;
            });
            EXECUTORS.put(purpose, executor);
        }
        return executor;
    }
}
