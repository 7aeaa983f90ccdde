/*
 * One static Handler, bound to the main looper when the class loads; post always queues the task
 * for later on the main thread and never runs it inline.
 */
package app.scale.data;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread, through one Handler on the main looper.
 */
public class TaskRunner {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }

    public static void post(Runnable task) {
        handler.post(task);
    }
}
