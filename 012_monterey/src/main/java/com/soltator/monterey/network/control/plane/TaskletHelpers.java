/*
 * Wraps control-plane work as Tasklets. Each one either runs a Transition through a
 * TransitionManager, sends a message that needs a receipt (optionally turning failures into
 * success), or sends one and waits for a matching response. Each factory only captures its
 * arguments, and nothing is sent or executed until doRun is called. Every tasklet reports its
 * outcome through the Callback given to doRun, and its toString gives a short description built
 * from the same arguments, for logs.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.control.plane.Transition.TransitionListener;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskletHelpers {

    private static final Logger LOG = Loggers.getLogger(TaskletHelpers.class);

    /**
     * Receives the response of a send/receive tasklet together with that tasklet's callback. The
     * tasklet does not complete the callback after a response arrives, so the handler must call
     * onSuccess or onFailure itself.
     */
    public interface ResponseHandler {
        public void onMessage(Message message, Callback callback);
    }
    
    public static CompoundTransition toCompoundTransition(Tasklet tasklet) {
        return new CompoundTransition(tasklet);
    }
    
    /**
     * The callback completes only on onSuccess or onUnrecoverableFailure. onBegin and plain
     * onFailure do nothing, so after a recoverable failure the callback stays pending until a
     * later outcome arrives.
     */
    public static Tasklet newTransition(final TransitionManager transitionManager, final Transition t) {
        return new Tasklet() {
            @Override public void doRun(final Callback callback) {
                t.addTransitionListener(new TransitionListener() {
                    @Override public void onBegin(Transition t) {
                    }
                    @Override public void onSuccess(Transition t) {
                        callback.onSuccess();
                    }
                    @Override public void onFailure(Transition t, Throwable e) {
                    }
                    @Override public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Transition superseded; registering callback with superseding transition: "
                                    + "t="+t.getDescriptor()+"; "
                                    + "recovery="+recoveryTransition+"; "
                                    + "callback="+callback+"; "
                                    + "description"+description);
                        }
                        // Moves this same listener onto the recovery transition, so the original
                        // callback completes when the recovery ends. If the recovery is itself
                        // superseded, the listener moves again.
                        recoveryTransition.addTransitionListener(this);
                    }
                    @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
                        callback.onFailure(e);
                    }
                });
                // The listener is added before execution starts, so an outcome reported during
                // executeTransition is not missed.
                transitionManager.executeTransition(t);
            }
            @Override public String toString() {
                return t.getDescriptor().toString();
            }
        };
    }
    
    public static Tasklet sendMessageWithReceipt(final SimpleNodeComms comms, final Message msg, final NodeId destination, final String description) {
        return new Tasklet() {
            @Override
            public void doRun(Callback callback) {
                comms.sendMessageWithReceipt(msg, destination, description, callback);
            }

            @Override
            public String toString() {
                return "send to "+destination+":"+description;
            }
        };
    }
    
    public static Tasklet sendMessageWithReceiptIgnoringErrors(final SimpleNodeComms comms, final Message msg, final NodeId destination, final String description) {
        return new Tasklet() {
            @Override
            public void doRun(final Callback callback) {
                // Wraps the caller's callback so that both outcomes end in onSuccess; a failure is
                // only logged at INFO.
                Callback alwaysSucceedingCallback = new Callback() {
                    public void onFailure(Throwable error) {
                        LOG.log(Level.INFO, "Ignoring error sending message: destination="+destination+"; description="+description+"; msg="+msg, error);
                        callback.onSuccess();
                    }
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                };
                try {
                    comms.sendMessageWithReceipt(msg, destination, description, alwaysSucceedingCallback);
                } catch (CommsException e) {
                    alwaysSucceedingCallback.onFailure(e);
                }
            }

            @Override
            public String toString() {
                return "send to "+destination+":"+description;
            }
        };
    }
    
    public static Tasklet sendMessageWithReceiptAndResponse(final SimpleNodeComms comms, final Message msg, final NodeId destination, final Filter<Message> responseFilter, final ResponseHandler responseHandler, final String description) {
        // A timeout of 0 means the response is awaited with no limit.
        return sendMessageWithReceiptAndResponse(comms, msg, destination, responseFilter, responseHandler, description, 0);
    }
    
    public static Tasklet sendMessageWithReceiptAndResponse(final SimpleNodeComms comms, final Message msg, final NodeId destination, final Filter<Message> responseFilter, final ResponseHandler responseHandler, final String description, final int timeout) {
        final String fullDescription = "send/receive to "+destination+":"+description;
        return new Tasklet() {
            @Override
            public void doRun(Callback callback) {
                // Blocking callback: doRun does not return until the response arrives, the wait
                // ends, or the thread is interrupted. An exception thrown by the send call below
                // is outside the try block, so it propagates from doRun instead of reaching the
                // callback.
                Callbacks.BlockingWithResult<Message> callbackWithResp = new Callbacks.BlockingWithResult<Message>(fullDescription);
                comms.sendMessageExpectingReceiptAndResponse(msg, destination, description, responseFilter, callbackWithResp);
                try {
                    // A timeout of 0 is mapped to Long.MAX_VALUE, so the wait is effectively
                    // unbounded; any other value, such as 5000, is passed unchanged.
                    Message response = callbackWithResp.waitForSuccess(timeout == 0 ? Long.MAX_VALUE : timeout);
                    responseHandler.onMessage(response, callback);
                } catch (RuntimeInterruptedException e) {
                    // Interrupts propagate to the caller of doRun rather than being reported
                    // through the callback.
                    throw e;
                } catch (Exception e) {
                    // An InterruptedException caught by the general clause is rethrown as the
                    // unchecked RuntimeInterruptedException. Any other exception from waiting or
                    // from the response handler goes to callback.onFailure.
                    if (e instanceof InterruptedException) {
                        throw new RuntimeInterruptedException((InterruptedException)e);
                    }
                    callback.onFailure(e);
                }
            }

            @Override
            public String toString() {
                return fullDescription;
            }
        };
    }
}
