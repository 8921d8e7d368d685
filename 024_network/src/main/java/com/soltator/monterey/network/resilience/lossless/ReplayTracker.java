/*
 * Keeps the ordered queue of descriptors being replayed and lets callers check each inbound
 * message against its head. expectReplay appends descriptors, isNextInReplay and
 * hasOvertakenCurrentReplay compare a message with the head, and postProcess pops the head once
 * that message is handled, firing any callback registered through notifyPostReplayed. expectReplay
 * and postProcess set isReplaying to whether the queue is non-empty, and each head lookup is
 * guarded by that flag.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.util.Loggers;
import com.soltator.util.executors.Callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReplayTracker implements Serializable {

    private static final long serialVersionUID = 6733128139845500040L;

    private static final Logger LOG = Loggers.getLogger(ReplayTracker.class);

    private volatile boolean isReplaying;

    private final List<MessageDescriptor> msgs = new ArrayList<MessageDescriptor>();

    private final AtomicReference<?> mutex = new AtomicReference<Object>();

    private final String idForLogging;
    
    /**
     * Keyed by descriptor equality, so a callback fires for the matching message whatever its
     * route.
     */
    private Map<MessageDescriptor, Callback> postReplayListeners = new HashMap<MessageDescriptor, Callback>();

    
    public ReplayTracker(String idForLogging) {
        this.idForLogging = idForLogging;
    }
    
    void expectReplay(List<MessageDescriptor> toReplay) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("ReplayTracker expect replay "+idForLogging+": thread="+Thread.currentThread()+
                    "; alreadyReplaying="+isReplaying+
                    "; existingMsgs="+msgs.size()+"; numNewMsgs="+toReplay.size()+
                    (LOG.isLoggable(Level.FINEST) ? "; existingMsgs="+msgs+"; newMsgs="+toReplay : ""));
            // The flag is raised first because isDuplicateOfReplay reports false when not
            // replaying. Each new descriptor is then checked against both the existing queue and
            // those added earlier in this loop, so a list A, B, A queues A and B once.
            if (!toReplay.isEmpty()) {
                isReplaying = true;
                for (MessageDescriptor descriptor : toReplay) {
                    if (!isDuplicateOfReplay(descriptor)) {
                        msgs.add(descriptor);
                    }
                }
                isReplaying = !msgs.isEmpty();
            } else {
                // An empty list ends any replay in progress and discards its remaining entries.
                isReplaying = false;
                msgs.clear();
            }
        }
    }
    
    boolean isReplaying() {
        synchronized (mutex) {
            return isReplaying;
        }
    }

    boolean isNextInReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            // The monitor is reentrant, and the flag guard means get(0) is only reached while a
            // replay is active.
            return isReplaying && descriptor.equalsIgnoringRoute(msgs.get(0));
        }
    }
    
    boolean isDuplicateOfReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            return isReplaying && MessageDescriptor.containsMsgIgnoringRoute(msgs, descriptor);
        }
    }
    
    boolean hasOvertakenCurrentReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            if (!isReplaying) {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("ReplayTracker.hasOvertakenReplay "+idForLogging+
                        ": thread="+Thread.currentThread()+"; replay=false; msg="+descriptor);
                return false;
            } else if (descriptor.equalsIgnoringRoute(msgs.get(0))) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("ReplayTracker.hasOvertakenReplay "+idForLogging+
                        ": thread="+Thread.currentThread()+"; replay=match; msg="+descriptor);
                return false;
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("ReplayTracker.hasOvertakenReplay "+idForLogging+
                        ": thread="+Thread.currentThread()+"; replay=differs; msg="+descriptor);
                return true;
            }
        }
    }
    
    public void addToReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            assert isReplaying && !isDuplicateOfReplay(descriptor) : 
                "isReplaying="+isReplaying+"; thread="+Thread.currentThread()+"; msg="+descriptor+"; isDup="+isDuplicateOfReplay(descriptor)+"; replay="+msgs;
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("ReplayTracker.addToReplay "+idForLogging+
                    ": thread="+Thread.currentThread()+"; msg="+descriptor+"; after="+msgs.get(msgs.size()-1));
            msgs.add(descriptor);
        }
    }
    
    void postProcess(MessageDescriptor descriptor) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("ReplayTracker.postProcess "+idForLogging+
                    ": thread="+Thread.currentThread()+"; "+descriptor+"; isReplaying="+isReplaying+"; replaySize="+msgs.size());
            if (isReplaying) {
                assert descriptor.equalsIgnoringRoute(msgs.get(0)) : descriptor+"; expectedReplayMsgs="+msgs;
                // Outside the assertion the head is removed without a check, so callers must
                // post-process only the message that isNextInReplay accepted.
                msgs.remove(0);
                isReplaying = !msgs.isEmpty();
                
                if (postReplayListeners.containsKey(descriptor)) {
                    // Removed before it is invoked, so the callback fires at most once, and it
                    // runs while the mutex is held; outside a replay no callback fires and it
                    // stays registered.
                    postReplayListeners.remove(descriptor).onSuccess();
                }
            }
        }
    }

    public void notifyPostReplayed(MessageDescriptor descriptor, Callback callback) {
        synchronized (mutex) {
            // Allows at most one callback per descriptor; a second registration throws rather than
            // replacing the first.
            if (postReplayListeners.containsKey(descriptor)) {
                throw new IllegalStateException("Attempt to register two post-replay listeners for msg="+descriptor);
            } else {
                postReplayListeners.put(descriptor, callback);
            }
        }
    }
}
