package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool of worker threads for background work (lists, files, network), and an executor that
 * posts to the main thread.
 */
public final class ThreadPool {

    private static ThreadPool instance;

    private final ExecutorService executor;
    private final Executor mainThread;

    private ThreadPool() {
        executor = Executors.newFixedThreadPool(3);
        final Handler handler = new Handler(Looper.getMainLooper());
        mainThread = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Runs each task on the main thread.
     */
    public Executor mainThread() {
        return mainThread;
    }
}
