package com.pelrinex.api;

import com.pelrinex.api.callbacks.ICallable;
import com.pelrinex.api.callbacks.IVoidCallable;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Base class for client consumption of the services provided.
 * Uses a thread pool to execute operations and runs concurrent access
 * on the thread pool.
 */
public abstract class DataClient {
    /**
     * Not final, so setTestThreadExecutor can swap it out after construction.
     */
    protected ExecutorService threadPool;
    
    /**
     * Constructor for the Data Client
     */
    public DataClient() {
        // A cached pool has no upper bound; it creates threads as calls arrive and reuses idle
        // ones.
        threadPool = Executors.newCachedThreadPool();
    }
    
    /**
     * Constructor for the Data Client with a defined thread pool size
     * @param threadPoolSize The size of the thread pool for this client
     */
    public DataClient(int threadPoolSize) {
        // threadPoolSize must be at least 1, or Executors throws IllegalArgumentException.
        threadPool = Executors.newFixedThreadPool(threadPoolSize);
    }
    
    /**
     * Use for Unit testing only, exposes a Direct Executor Service
     * to execute in the same thread as the caller.
     * Should not be used in production!
     */
    public void setTestThreadExecutor() {
        // After this call, callAsync runs the work on the caller's thread, so callbacks fire
        // before callAsync returns.
        threadPool = new TestExecutorService();
    }
    
    /**
     * Used to call web requests asynchronously
     * @param callable The callable object to execute
     * @param callback The callback used to notify the caller when the operation is completed or fails
     */
    public void callAsync(final IVoidCallable callable, final VoidOperationCallback callback) {
        // Here callback must not be null, unlike in the generic overload, which checks for null.
        Runnable asyncHandler = new Runnable() {
            @Override
            public void run() {
                try {
                    callable.call();
                    // notifyCompleted sits inside the try. If it throws an Exception, notifyError
                    // is then called on the same callback.
                    callback.notifyCompleted();
                } catch (Exception t) {
                    callback.notifyError(t);
                }
            }
        };
        
        threadPool.execute(asyncHandler);
    }
    
    /**
     * Wraps a caller in a Callable instance and dispatches it to the thread pool
     * @param callable The callable object to execute
     * @param callback The callback to notify the caller when the result of the operation
     * has completed with a success or failure. Detailed error information will
     * be passed down to this if there was a failure.
     */
    public <T> void callAsync(final ICallable<T> callable, final OperationCallback<T> callback) {
        Runnable asyncHandler = new Runnable() {
            @Override
            public void run() {
                try {
                    T result = callable.call();

                    // A null callback is allowed: the result is discarded and errors are silently
                    // dropped.
                    if (callback != null)
                        callback.notifyCompleted(result);
                } catch (Exception t) {
                    if (callback != null)
                        callback.notifyError(t);
                }
            }
        };
        
        threadPool.execute(asyncHandler);
    }
    
    /**
     * Runs every task inline on the calling thread, so no worker threads are ever started.
     */
    private class TestExecutorService extends ThreadPoolExecutor {
        public TestExecutorService() {
            // These sizes and the queue never take effect, because execute and submit never hand
            // tasks to the pool.
            super(4, 10, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));
        }
        
        @Override
        public Future<?> submit(Runnable runnable) {
            // Anything the runnable throws is captured in the FutureTask and surfaces only through
            // its get().
            FutureTask<Runnable> task = new FutureTask<Runnable>(runnable, null);
            task.run();
            
            return task;
        }
        
        @Override
        public void execute(Runnable command) {
            // Because of the FutureTask wrapper, a throwable from the command never reaches the
            // caller of execute.
            FutureTask<Runnable> task = new FutureTask<Runnable>(command, null);
            task.run();
        }
        
    }
}
