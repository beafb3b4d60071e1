/*
 * Supplies one shared thread pool for background work and a main-thread Handler for UI work. It
 * also offers a helper that runs a Callable in the background and publishes its result through
 * LiveData. The pool keeps two core threads and starts a new thread whenever none is idle, because
 * its SynchronousQueue stores no tasks.
 */
package com.ixvoro.android.kit.core;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public class ExecutorKit extends BestKit {

    private static volatile ExecutorKit sInstance;
    private final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Names threads ExecutorKit #1, #2 and so on, counting over the pool's lifetime.
            return new Thread(r, "ExecutorKit #" + mCount.getAndIncrement());
        }
    };
    /**
     * Threads beyond the two core threads stop after 60 idle seconds. With Integer.MAX_VALUE as
     * the limit, a burst of long tasks creates one thread per task.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
            2, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), sThreadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
    private volatile Handler mMainHandler;

    private final Object mLock = new Object();

    private ExecutorKit() {
    }

    /**
     * Double-checked locking on the volatile field creates a single instance on the first call
     * from any thread.
     */
    static ExecutorKit instance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (ExecutorKit.class) {
            if (sInstance == null) {
                sInstance = new ExecutorKit();
            }
        }

        return sInstance;
    }

    public void runOnIoThread(Runnable task) {
        if (task == null) {
            return;
        }

        mExecutor.execute(task);
    }

    public void cancel(Runnable task) {
        if (task != null) {
            mExecutor.remove(task);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Future<T> submit(Callable<T> callable) {
        if (callable == null) {
            return null;
        }

        return mExecutor.submit(callable);
    }

    public void runOnUiThread(Runnable task) {
        runOnUiThread(task, 0);
    }

    public void runOnUiThread(Runnable task, long delay) {
        if (task == null) {
            return;
        }

        // A zero delay on the main thread runs the task at once and synchronously. Every other
        // case posts the task to the main looper, including a zero delay from a background thread.
        if (isMainThread() && delay == 0) {
            task.run();
        } else {
            getHandler().postDelayed(task, delay);
        }
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public Handler getHandler() {
        if (mMainHandler == null) {
            synchronized (mLock) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return mMainHandler;
    }

    /**
     * Exceptions from the callable are logged and become a null value. postValue delivers to
     * observers on the main thread, and an observer added after the post still receives the latest
     * value.
     */
    public <V> LiveData<V> asyncTask(final Callable<V> callable) {
        final MutableLiveData<V> liveData = new MutableLiveData<>();
        runOnIoThread(new Runnable() {
            @Override
            public void run() {
                V result = runSafely(callable);
                liveData.postValue(result);
            }
        });
        return liveData;
    }

    /**
     * Same as the four-argument overload with maximumPoolSize set to 2.
     */
    public <I, O> TaskKit<I, O> batchTask(int size, List<I> inputs, final Function<List<I>, O> func) {
        return batchTask(2, size, inputs, func);
    }

    public <I, O> TaskKit<I, O> batchTask(int maximumPoolSize, int size, List<I> inputs,
                                          final Function<List<I>, O> func) {
        return new TaskKit<I, O>(maximumPoolSize, size, inputs) {
            @Override
            public O apply(List<I> inputs) {
                return func.apply(inputs);
            }
        };
    }
}
