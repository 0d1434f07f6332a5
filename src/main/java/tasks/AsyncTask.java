package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a shared pool of daemon threads and every callback on the main thread.
 * execute must be called on the main thread, since onPreExecute runs inside it. A finished task
 * may be executed again; executing one that is still running throws IllegalStateException.
 * When doInBackground throws, onException, onError and onFailure are called in that order
 * (subclasses override the one they use) and onPostExecute is not. After cancel, onCancelled
 * (with the exception, or a CancellationException when there was none) and onCancelled() are
 * called instead of onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Object lock = new Object();
    private volatile boolean running;
    private volatile boolean cancelled;
    private Thread worker;
    private Handler mainHandler;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    protected void onCancelled(Exception exception) {
    }

    protected void onException(Exception exception) {
    }

    protected void onError(Exception exception) {
    }

    protected void onFailure(Exception exception) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        synchronized (lock) {
            if (running) {
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            }
            running = true;
            cancelled = false;
        }
        mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            Exception error = null;
            boolean skip;
            synchronized (lock) {
                // A task cancelled before its thread started skips doInBackground.
                skip = cancelled;
                worker = skip ? null : Thread.currentThread();
            }
            if (!skip) {
                try {
                    result = doInBackground(params);
                } catch (Exception e) {
                    error = e;
                } finally {
                    synchronized (lock) {
                        worker = null;
                        // A late cancel must not leave the pooled thread interrupted.
                        Thread.interrupted();
                    }
                }
            }
            final Result finalResult = result;
            final Exception finalError = error;
            mainHandler.post(() -> finish(finalResult, finalError));
        });
        return this;
    }

    /**
     * Marks the task cancelled; with mayInterruptIfRunning the background thread is interrupted.
     * Returns false when the task is not running.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (lock) {
            if (!running) {
                return false;
            }
            cancelled = true;
            if (mayInterruptIfRunning && worker != null) {
                worker.interrupt();
            }
            return true;
        }
    }

    private void finish(Result result, Exception error) {
        boolean wasCancelled;
        synchronized (lock) {
            running = false;
            wasCancelled = cancelled;
        }
        if (wasCancelled) {
            onCancelled(error != null ? error : new CancellationException("Task cancelled"));
            onCancelled();
        } else if (error != null) {
            onException(error);
            onError(error);
            onFailure(error);
        } else {
            onPostExecute(result);
        }
    }
}
