package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;

/**
 * The control plane's way of sending to nodes: plain sends, sends whose delivery receipt (or
 * receipt error) is reported to a callback via the {@link ReceiptHandler}, and sends that expect
 * a response message.
 */
class SimpleNodeComms {

    private final NodeCommunications comms;
    private final ReceiptHandler receiptHandler;

    SimpleNodeComms(NodeCommunications comms, ReceiptHandler receiptHandler) {
        this.comms = comms;
        this.receiptHandler = receiptHandler;
    }

    /**
     * No receipt and no response are tracked; a failed delivery is not reported to the caller.
     */
    public void sendMessage(Message msg, NodeId destination) {
        comms.sendMessage(msg, destination);
    }

    /**
     * The callback (which may be null) is told when the destination's delivery receipt, or its
     * receipt error, arrives, or when the destination goes down.
     */
    public void sendMessageWithReceipt(Message msg, NodeId destination, String description, Callback callback) {
        // The receipt is requested before the message is sent, so a receipt that comes back at
        // once already has its callback registered.
        receiptHandler.requestReceiptForMessage(msg, null, callback, destination);
        comms.sendMessage(msg, destination);
    }

    /**
     * The callback gets the first received message that the filter accepts.
     */
    public void sendMessageExpectingResponse(Message msg, NodeId destination, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        // No receipt is requested, so a lost message shows only as a response that never comes.
        comms.sendMessageExpectingResponse(msg, destination, responseFilter, callback);
    }

    /**
     * As {@link #sendMessageExpectingResponse}, but a failed delivery (receipt error or
     * destination down) is also reported as a failure to the callback.
     */
    public void sendMessageExpectingReceiptAndResponse(Message msg, NodeId destination, String description, Filter<Message> responseFilter, final CallbackWithResult<Message> callback) {
        // Same order as above: the receipt is watched before the send, and a failed receipt
        // reaches the caller's callback directly.
        receiptHandler.requestReceiptForMessage(msg, null, new Callback() {
            @Override public void onSuccess() {
                // the response, not the receipt, completes the callback
            }
            @Override public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        }, destination);
        comms.sendMessageExpectingResponse(msg, destination, responseFilter, callback);
    }
}
