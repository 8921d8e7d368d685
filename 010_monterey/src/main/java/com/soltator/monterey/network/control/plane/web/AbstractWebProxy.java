/*
 * Base for client proxies that call the control plane's web API through one WebProxyUtil built
 * from a URL, a Gson and credentials. Subclasses start tasks and wrap the returned TaskId in a
 * DmnFuture. The futures from newFuture and newVoidFuture ask "/root/controller/queryTask" for the
 * task's state on each poll until it reports success, error or cancellation. newDoneFuture wraps a
 * result that is already known. The same Gson encodes the task id on each poll and decodes task
 * results. writeObjectToStream serializes any object into an in-memory byte stream.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.OsgiUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractWebProxy {

    private static final Logger LOG = Loggers.getLogger(AbstractWebProxy.class);

    // Workaround: this gives us an instance of class Class, which we give to Gson when deserializing. 
    private final Type taskResultType = GsonSerializer.TaskResult.class;

    protected final Gson gson;
    
    protected final WebProxyUtil util;

    public AbstractWebProxy(String url, Gson gson, CredentialsConfig config) {
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config);
    }

    /**
     * Serializes the given object into a new in-memory stream.
     */
    protected ByteArrayOutputStream writeObjectToStream(Object obj) {
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            // An IOException is not declared by this method; it is converted by
            // ExceptionUtils.throwRuntime and thrown, so callers need no checked-exception
            // handling.
            OsgiUtils.writeObject(obj, messageStream, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        return messageStream;
    }

    protected <V> DmnFuture<V> newFuture(TaskId id, Type type) {
        return new DmnFutureProxy<V>(id, type);
    }

    /**
     * With a null type, deserializeResult returns null, so get on a successful task yields null.
     */
    protected <V> DmnFuture<V> newVoidFuture(TaskId id) {
        return new DmnFutureProxy<V>(id, (Type)null);
    }

    /**
     * No polling happens: the future counts as done from the start, is never cancelled, and both
     * get methods return the stored result at once.
     */
    protected <V> DmnFuture<V> newDoneFuture(TaskId id, V result) {
        return new DmnFutureDone<V>(id, result);
    }

    private class DmnFutureDone<V> implements DmnFuture<V> {
        private final TaskId id;
        private final V result;
        
        DmnFutureDone(TaskId id, V result) {
            this.id = id;
            this.result = result;
        }
        
        @Override
        public TaskId getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return result;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return result;
        }

        @Override
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            return true;
        }
    }
    
    /**
     * Future whose state is filled in by poll(). The fields are volatile so that values written by
     * one thread's poll are seen by another thread calling isDone or get.
     */
    private class DmnFutureProxy<V> implements DmnFuture<V> {
        private final TaskId id;
        private final Type type;
        
        private volatile V result;
        private volatile ExecutionException exception;
        private volatile boolean isSuccessful;
        private volatile boolean cancelled;
        
        DmnFutureProxy(TaskId id, Type type) {
            // The id is required because every poll sends it to the server to identify the task.
            if (id == null) {
                throw new NullPointerException("ID must not be null: id=" + id);
            }
            this.id = id;
            this.type = type;
        }

        @Override
        public TaskId getTaskId() {
            return id;
        }
        
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        @Override
        public boolean isDone() {
            // Cancellation counts as done, so a cancelled task is no longer polled.
            return isSuccessful || exception != null || cancelled;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false; // task can't be cancelled
        }
        
        @Override
        public V get() throws InterruptedException, ExecutionException {
            try {
                // With no limit given, the wait uses Long.MAX_VALUE milliseconds, so a timeout is
                // not expected; if one happens anyway it is reported as IllegalStateException.
                return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The boolean from waitForDone is ignored. The fields are checked in the order
            // success, error, cancelled, and if none is set the wait ran out, which gives
            // TimeoutException.
            waitForDone(timeout, unit);
            
            if (isSuccessful) {
                return result;
            } else if (exception != null) {
                throw exception;
            } else if (cancelled) {
                throw new CancellationException("Task "+id+" was cancelled");
            } else {
                throw new TimeoutException("Timeout after "+TimeUtils.makeTimeString(timeout, unit)+" waiting for result of task "+id);
            }
        }

        @Override
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            // The task is polled at most every 500 ms, and an info message is logged about every
            // 10 s of waiting. With a 2 s timeout, waitTime starts at min(500, 2000) = 500, so the
            // loop sleeps 500 ms after each unfinished poll and recomputes the time left until it
            // reaches zero. A zero timeout still polls once, because the poll runs before any
            // check of the time.
            final long POLL_PERIOD = 500;
            final long LOG_PERIOD = 10*1000;

            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime+LOG_PERIOD;
            long timeRemaining = unit.toMillis(timeout);
            long waitTime = Math.min(POLL_PERIOD, timeRemaining);

            while (!isDone()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("polling for task "+id+" after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
                }
                poll();
                if (!isDone()) {
                    long now = System.currentTimeMillis();
                    if (now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for for task "+id);
                        nextLogTime = now+LOG_PERIOD;
                    }
                    // Once the time left is zero or less, waitTime is too, and the sleep is
                    // skipped.
                    if (waitTime > 0) {
                        Thread.sleep(waitTime);
                    }

                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = Math.min(POLL_PERIOD, timeRemaining);
                }
                
                // This check comes after the poll, so a task that finishes on the last poll is
                // still reported as done.
                if (!isDone() && timeRemaining <= 0) {
                    break;
                }
            }
            
            return isDone();
        }

        /**
         * Makes one query per call. Each outcome in the switch sets one field; an outcome not
         * listed leaves all fields unchanged, so the task still counts as not done and waitForDone
         * polls again.
         */
        void poll() {
            Map<String,String> parameters = new LinkedHashMap<String,String>();
            parameters.put("id", gson.toJson(id));
            
            GsonSerializer.TaskResult state = util.query("/root/controller/queryTask", parameters, taskResultType);
            
            switch (state.getOutcome()) {
            case SUCCESS:
                // The result is written before isSuccessful, so a thread that sees isSuccessful as
                // true also sees the result, because both fields are volatile.
                result = this.<V>deserializeResult(state.getJsonResult());
                isSuccessful = true;
                break;
            case ERROR:
                exception = new ExecutionException("Error executing task "+id, state.getError());
                break;
            case CANCELLED:
                cancelled = true;
                break;
            }
        }
        
        private V deserializeResult(String json) {
            return (type != null) ? (V) gson.<V>fromJson(json, type) : null;
        }
    }
}
