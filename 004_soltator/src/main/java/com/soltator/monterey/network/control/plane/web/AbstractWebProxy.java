/*
 * Base class for HTTP proxies to the control plane. It holds a Gson and a WebProxyUtil built from
 * the URL and credentials. Subclasses use it to serialize request objects and to hand back futures
 * for control-plane tasks. A future either already holds its result, or it polls the queryTask
 * path until the task reports success, error or cancellation, or until the wait runs out. Poll
 * results are kept in volatile fields that poll writes and that isDone and get read.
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
    
    /**
     * Passed to util.query so that each queryTask reply is read as a GsonSerializer.TaskResult.
     */
    private final Type taskResultType = GsonSerializer.TaskResult.class;

    protected final Gson gson;
    protected final WebProxyUtil util;
    
    public AbstractWebProxy(String url, Gson gson, CredentialsConfig credentialsConfig) {
    	this.gson = gson;
        this.util = new WebProxyUtil(url, gson, credentialsConfig);        
    }

    /**
     * Writes obj through OsgiUtils, using the default class-loading context, into a new in-memory
     * stream. An IOException is rethrown unchecked through ExceptionUtils.throwRuntime, so callers
     * do not declare it.
     */
    protected ByteArrayOutputStream writeObjectToStream(Object obj) {
    	ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
		try {
			OsgiUtils.writeObject(obj, messageStream, ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
    	return messageStream;
    }

	/**
	 * type is the Gson type that a SUCCESS reply's JSON result is read into.
	 */
	protected <V> DmnFuture<V> newFuture(TaskId id, Type type) {
		return new DmnFutureProxy<V>(id, type);
	}
	
	/**
	 * With a null type, deserializeResult returns null, so a successful get yields null.
	 */
	protected <V> DmnFuture<V> newVoidFuture(TaskId id) {
		return new DmnFutureProxy<V>(id, (Type)null);
	}
	
	/**
	 * For results that are already known. This future never queries the control plane.
	 */
	protected <V> DmnFuture<V> newDoneFuture(TaskId id, V result) {
		return new DmnFutureDone<V>(id, result);
	}
	
	/**
	 * Every method answers at once: the future is done and not cancelled, cancel returns false,
	 * and both get overloads return the stored result without regard to the timeout.
	 */
	private class DmnFutureDone<V> implements DmnFuture<V> {
		private final TaskId id;
		private final V result;
		
		DmnFutureDone(TaskId id, V result) {
			this.id = id;
			this.result = result;
		}
		
		@Override public TaskId getTaskId() {
			return id;
		}
		
	    @Override public boolean isCancelled() {
	        return false;
	    }

	    @Override public boolean isDone() {
	        return true;
	    }

	    @Override public boolean cancel(boolean mayInterruptIfRunning) {
	    	return false;
	    }

	    @Override public V get() throws InterruptedException, ExecutionException {
	    	return result;
	    }

	    @Override public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
	    	return result;
	    }
	    
	    @Override public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
	    	return true;
	    }
	}

	/**
	 * Starts with no outcome. Each poll may record one outcome, and isDone turns true as soon as
	 * success, an error or cancellation has been recorded.
	 */
	private class DmnFutureProxy<V> implements DmnFuture<V> {
		private final TaskId id;

		private final Type type;

		private volatile V result;
		private volatile ExecutionException exception;
		private volatile boolean isSuccessful;
		private volatile boolean cancelled;

		/**
		 * The id is JSON-encoded into every poll query, so it is required up front.
		 */
		DmnFutureProxy(TaskId id, Type type) {
			if (id == null) {
				throw new NullPointerException("ID must not be null: id="+id);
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
	        // A cancelled task counts as done, so waitForDone stops polling once it is reported.
	        return isSuccessful || exception != null || cancelled;
	    }

	    @Override
		public boolean cancel(boolean mayInterruptIfRunning) {
	    	// TODO Cancel task on control plane
	    	return false;
	    }

	    @Override
		public V get() throws InterruptedException, ExecutionException {
	    	try {
				// Long.MAX_VALUE milliseconds makes the wait unbounded in practice, so a
				// TimeoutException is not expected and is wrapped.
				return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				throw new IllegalStateException(e); // unexpected
			}
	    }

	    @Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
	    	// The boolean from waitForDone is ignored. The outcome fields are checked directly, in
	    	// this order: success, then error, then cancellation.
	    	waitForDone(timeout, unit);
	    	if (isSuccessful) {
	    		return result;
	    	} else if (exception != null) {
	    		throw exception;
	    	} else if (cancelled) {
	    		throw new CancellationException("Task "+id+" was cancelled");
	    	} else {
	    		// Reached when neither success, error nor cancellation was seen in time.
	    		throw new TimeoutException("Timeout after "+TimeUtils.makeTimeString(timeout, unit)+" waiting for result of task "+id);
	    	}
	    }
	    
	    @Override
		public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
			// Polls at most every 500 ms and logs at INFO at most every 10 s while still waiting.
			final long POLL_PERIOD = 500L;
			final long LOG_PERIOD = 10*1000L;

			long startTime = System.currentTimeMillis();
			long nextLogTime = startTime + LOG_PERIOD;
			long timeRemaining = unit.toMillis(timeout);
			// The first sleep is capped by the timeout. For example, a 200 ms timeout gives a 200
			// ms sleep. A zero timeout gives no sleep, and the loop ends after one poll.
			long waitTime = Math.min(POLL_PERIOD, timeRemaining);
			
			while (true) {
				if (!isDone()) {
					if (LOG.isLoggable(Level.FINE))
						LOG.fine("polling for task "+id+" after "+
								TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
					poll();
				}
				if (isDone()) {
					break;
				} else {
					long now = System.currentTimeMillis();
					if (now > nextLogTime) {
						LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+
								" for for task "+id);
						nextLogTime = now + LOG_PERIOD;
					}
					if (waitTime > 0) {
						Thread.sleep(waitTime);
					}
					timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
					// If 200 ms remain, the next sleep is min(500, 200) = 200 ms, so the loop does
					// not oversleep the deadline.
					waitTime = Math.min(POLL_PERIOD, timeRemaining);
				}
				// Exits once an outcome is seen or no time remains. When the time runs out, the
				// caller sees false.
				if (isDone() || timeRemaining <= 0) {
					break;
				}
			}
			return isDone();
	    }
	    
	    /*
	     * Queries the control plane once for the task's current outcome.
	     */
	    @SuppressWarnings("unchecked")
		void poll() {
	    	// The task id is sent JSON-encoded under "id".
	    	Map<String, String> parameters = new LinkedHashMap<String, String>();
	    	parameters.put("id", gson.toJson(id));
	        GsonSerializer.TaskResult state = (GsonSerializer.TaskResult)util.query("/root/controller/queryTask", parameters, taskResultType);
	        // An outcome not listed here leaves every field unchanged, so the future stays not
	        // done and the next poll asks again.
	        switch (state.getOutcome()) {
	            case SUCCESS:
	                // result is written before the volatile isSuccessful flag. A thread that sees
	                // isSuccessful true therefore also sees the result.
	                result = deserializeResult(state.getJsonResult());
	                isSuccessful = true;
	                break;
	            case ERROR:
	                // The server-side error becomes the cause, and get rethrows this same
	                // instance.
	                exception = new ExecutionException("Error executing task "+id, state.getError());
	                break;
	            case CANCELLED:
	                cancelled = true;
	                break;
	        }
	    }
	    
	    private V deserializeResult(String json) {
	    	return (type != null) ? gson.<V>fromJson(json, type) : null;
	    }
	}
	
}
