/*
 * Tracks outgoing messages that expect a delivery receipt. requestReceiptForMessage stamps a
 * random id into the message's requestReceiptId header and records the callback and destination
 * node under that id. onDeliveryReceipt, onDeliveryReceiptError or onNodeDown for the destination
 * then resolves the id by removing it from both maps and calling the callback. waitForAllReceipts
 * waits until the callback map is empty. Both concurrent maps share the same keys, and every
 * removal path clears an id from both.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.condition.CollectionFunctors;
import com.soltator.util.condition.Conditions;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.wait.ConditionalWaits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for received comms messages that need an ack or failure. Callbacks are invoked on
 * the relevant received ack or failure messages.
 */
class ReceiptHandler {
    
    private static final Logger LOG = Loggers.getLogger(ReceiptHandler.class);

    /**
     * Pending callbacks by receipt id; waitForAllReceipts waits for its size to reach zero.
     */
    final Map<String,Callback> deliveryReceiptCallbacks = new ConcurrentHashMap<String,Callback>();
    /**
     * Destination node for each pending id, used by onNodeDown to fail everything owed by a node
     * and in log and error messages.
     */
    final Map<String,NodeId> deliveryReceiptDestinations = new ConcurrentHashMap<String,NodeId>();

    public String requestReceiptForMessage(Message msg, String idPrefixOptional, Callback callback, NodeId destination) {
        // For example, the prefix "sub" with a random id "a1b2c3d4" gives "sub-a1b2c3d4".
        String id = StringUtils.makeRandomId(8);
        if (idPrefixOptional != null) { id = idPrefixOptional+"-"+id; }
        // Synchronizes on the message so concurrent header writes to the same Message object are
        // serialized.
        synchronized (msg) { msg.addHeader("requestReceiptId", id); }

        // A null callback becomes NOOP, so the id is still tracked and counted by
        // waitForAllReceipts; ConcurrentHashMap would reject a null value.
        if (callback == null) {
            callback = Callback.NOOP;
        }

        deliveryReceiptCallbacks.put(id, callback);
        deliveryReceiptDestinations.put(id, destination);

        if (LOG.isLoggable(Level.FINE)) LOG.fine("Requesting delivery receipt: id="+id+"; destination="+destination+"; msg="+msg+"; callback="+callback+"; receiptHandler="+System.identityHashCode(this));
        return id;
    }

    /**
     * Collects matching ids first and removes them afterwards, failing each callback with one
     * shared CommsException. A callback that a receipt removed in the meantime comes back null and
     * is skipped.
     */
    public void onNodeDown(NodeId node) {
        Collection<String> failedReceipts = new ArrayList<String>();
        for (Map.Entry<String,NodeId> entry : deliveryReceiptDestinations.entrySet()) {
            if (node.equals(entry.getValue())) {
                failedReceipts.add(entry.getKey());
            }
        }
        CommsException nodeDownException = new CommsException("Destination node-down "+node, node);
        for (String failedReceipt : failedReceipts) {
            deliveryReceiptDestinations.remove(failedReceipt);
            Callback callback = deliveryReceiptCallbacks.remove(failedReceipt);
            if (callback != null) callback.onFailure(nodeDownException);
        }
    }

    public void onDeliveryReceiptError(String id, Throwable cause) {
        if (LOG.isLoggable(Level.WARNING)) LOG.warning("Received delivery receipt error: id="+id+"; cause="+cause);

        // removeDeliveryReceipt never returns null, so an unknown id only fails the NOOP callback.
        Callback callback = removeDeliveryReceipt(id);
        callback.onFailure(cause);
    }

    public void onDeliveryReceipt(String id) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Received delivery receipt: id="+id);

        Callback callback = removeDeliveryReceipt(id);
        callback.onSuccess();
    }

    // Returns the callback for the given id, or a no-op callback.
    // Cannot return null, to simplify code calling us!
    private Callback removeDeliveryReceipt(String id) {
        assert id != null : "shouldn't get called without a delivery receipt id";
        // An unknown id is logged and fails the assertion when assertions are enabled; otherwise
        // NOOP is returned and the maps are left untouched.
        if (!deliveryReceiptCallbacks.containsKey(id)) {
            LOG.warning("Received delivery receipt with unknown id="+id);
            assert false : "delivery receipt not expected for id="+id+"; receiptHandler="+System.identityHashCode(this);
            return Callback.NOOP;
        }

        Callback callback = deliveryReceiptCallbacks.get(id);
        if (callback == null) {
            LOG.warning("Received expected delivery receipt "+id+", but no callback registered");
        }

        deliveryReceiptCallbacks.remove(id);
        deliveryReceiptDestinations.remove(id);

        return (callback != null) ? callback : Callback.NOOP;
    }

    /**
     * Waits, using ConditionalWaits built with 50L, until the callback map is empty or
     * timeoutMillis passes; waitAndAssertAllReceipts relies on the boolean result.
     */
    public boolean waitForAllReceipts(long timeoutMillis) throws InterruptedException {
        if (LOG.isLoggable(Level.FINE)) {
            StringBuilder logmsg = new StringBuilder("waiting for receipts (");
            for (String id : deliveryReceiptCallbacks.keySet()) {
                logmsg.append(id+" from "+deliveryReceiptDestinations.get(id)+", ");
            }
            logmsg.append(")");
            LOG.fine(logmsg.toString());
        }
        boolean result = new ConditionalWaits(50L).waitFor(timeoutMillis, Conditions.EQUALS(0, CollectionFunctors.SIZE(deliveryReceiptCallbacks)));
        if (LOG.isLoggable(Level.FINE)) LOG.fine("completed wait for expected receipts ("+deliveryReceiptCallbacks.keySet()+"): "+result);
        return result;
    }

    /**
     * On timeout, copies the pending ids and destinations before clearing both maps, so the error
     * can still name them. Receipts that arrive later for those ids take the unknown-id path. An
     * interruption is rethrown through ExceptionUtils.throwRuntime.
     */
    public void waitAndAssertAllReceipts(long timeoutMillis) {
        try {
            if (!waitForAllReceipts(timeoutMillis)) {
                Set<String> pendingCallbacks = new LinkedHashSet<String>(deliveryReceiptCallbacks.keySet());
                Map<String,NodeId> pendingDestinations = new HashMap<String,NodeId>(deliveryReceiptDestinations);
                clearPendingReceipts();
                StringBuilder errmsg = new StringBuilder("pending messages receipt notification not completed in expected time, still waiting for: ");
                for (String id : pendingCallbacks) {
                    errmsg.append(id+" from "+pendingDestinations.get(id)+", ");
                }
                // Trims the trailing separator, so "for: x from n1, " becomes "for: x from n1".
                // When nothing is pending, the text ends in ": " and is left unchanged.
                if (", ".equals(errmsg.substring(errmsg.length()-2))) {
                    errmsg.delete(errmsg.length()-2, errmsg.length());
                }
                throw new IllegalStateException(errmsg.toString());
            }
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    private void clearPendingReceipts() {
        deliveryReceiptCallbacks.clear();
        deliveryReceiptDestinations.clear();
    }
}
