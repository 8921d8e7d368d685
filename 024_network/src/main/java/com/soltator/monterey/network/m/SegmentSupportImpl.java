/*
 * Lets a node ask the manager to add a segment or list the segments, by sending control messages
 * and matching the acknowledgements back through a six-character random id. Each request registers
 * a handler in a synchronized map under its id before sending. The inner
 * SegmentSupportMessageProcessor then finds that handler through the ack's message.uid header.
 * addSegment returns at once, and its handler runs the callback and removes itself; getSegments
 * blocks on a latch for up to 30 seconds and removes its entry in a finally block.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SegmentSupportImpl implements SegmentSupport {

    private static final Logger LOG = Loggers.getLogger(SegmentSupportImpl.class);

    private final Node node;
    /**
     * Touched both by calling threads and by the thread running processMessage, hence
     * synchronized; each entry maps a message uid to the handler awaiting that ack.
     */
    private final Map<String, ResultHandler> messageCorrelators = Collections.synchronizedMap(new HashMap<String, ResultHandler>());

    public SegmentSupportImpl(Node node) {
        this.node = node;
    }

    @Override
    public void addSegment(String segment, Callback cb) {
        addSegment(SegmentSummary.Factory.newInstance(segment), cb);
    }

    /**
     * sends an add-segment control message; the callback will be invoked when a response is received.
     */
    @Override
    public void addSegment(SegmentSummary segment, Callback cb) {
        String messageUid = StringUtils.makeRandomId(6);

        if (LOG.isLoggable(Level.FINE))
            LOG.fine("SegmentSupport.addSegment: segment=" + segment + "; messageUid=" + messageUid);

        ResultHandler resultHolder = new CallbackResultHandler(messageUid, cb);
        // Stored before sending, so an acknowledgement that arrives quickly still finds it; the
        // entry leaves the map only when the ack arrives.
        messageCorrelators.put(messageUid, resultHolder);

        // send message; the response will be received by SegmentSupportMessageProcessor
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newAddSegmentMessage(segment, messageUid, node.getAddress()),
                NodeCommunications.ControlDestination.MANAGER);
    }

    /**
     * gets the segments from the manager; blocks for up to 30 seconds
     */
    @Override
    public Map<String, SegmentSummary> getSegments() {
        String messageUid = StringUtils.makeRandomId(6);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("SegmentSupport.getSegments: messageUid=" + messageUid);

        BlockingResultHandler resultHandler = new BlockingResultHandler();
        // Registered before the send for the same reason as in addSegment.
        messageCorrelators.put(messageUid, resultHandler);

        // send message; the response will be received by SegmentSupportMessageProcessor
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newGetSegmentsMessage(messageUid, node.getAddress()),
                NodeCommunications.ControlDestination.MANAGER);

        // block until response is received (and clear the correlator id)
        try {

            // 30 * 1000 ms is 30 seconds; the unchecked cast relies on the processor delivering
            // the map built from the GetSegmentsAck payload.
            return (Map<String, SegmentSummary>) resultHandler.waitForResult(30 * 1000);
        } catch (TimeoutException e) {
            // The timeout is rethrown through ExceptionUtils.throwRuntime, so callers face no
            // checked exception.
            throw ExceptionUtils.throwRuntime(e);

        } finally {
            // Removal in finally drops the entry on both success and timeout, so a late ack finds
            // no handler and is ignored.
            messageCorrelators.remove(messageUid);
        }
    }

    private static class BlockingResultHandler implements ResultHandler {
        /**
         * onResult sets the value before counting down, so a thread released from await reads the
         * stored result.
         */
        private final AtomicReference<Object> result = new AtomicReference<Object>();
        private final CountDownLatch signal = new CountDownLatch(1);

        public void onResult(Object r) {
            result.set(r);
            signal.countDown();
        }

        public Object waitForResult(int timeoutMillis) throws TimeoutException {
            try {
                // await returns false when time runs out before onResult, and that becomes a
                // TimeoutException; a null result still counts as signalled.
                boolean signalled = signal.await(timeoutMillis, TimeUnit.MILLISECONDS);
                if (!signalled)
                    throw new TimeoutException("Timeout after " + TimeUtils.makeTimeString(timeoutMillis) + " waiting for segment-support result");

                return result.get();

            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    private interface ResultHandler {
        void onResult(Object result);
    }

    /**
     * Ignores the result value, since an AddSegmentAck only has to trigger onSuccess; the class is
     * non-static so it can reach messageCorrelators.
     */
    private class CallbackResultHandler implements ResultHandler {
        private final Callback callback;
        private final String messageUid;

        public CallbackResultHandler(String messageUid, Callback callback) {
            this.messageUid = messageUid;
            this.callback = callback;
        }

        public void onResult(Object r) {
            callback.onSuccess();
            // The handler removes its own entry, because addSegment has no finally block to do it.
            messageCorrelators.remove(messageUid);
        }
    }

    public class SegmentSupportMessageProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * acceptsMessage admits only these two ack types.
         */
        private final List<String> ACCEPTED_MESSAGES_TYPE = Arrays.asList(new String[] { "cloudsoft.dmn1.AddSegmentAck", "cloudsoft.dmn1.GetSegmentsAck" });

        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_MESSAGES_TYPE.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }

        public void processMessage(Message msg) {
            String type = new Dmn1MessageFactory().getType(msg);

            try {
                if ("cloudsoft.dmn1.AddSegmentAck".equals(type)) {
                    String messageUid = msg.getHeader("message.uid");
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("SegmentSupport.addSegment response: messageUid=" + messageUid);

                    // Null when no request waits under this uid, for example for a second ack with
                    // the same uid; the ack is then dropped.
                    ResultHandler resultHandler = messageCorrelators.get(messageUid);
                    if (resultHandler != null) {
                        resultHandler.onResult(true);
                    }

                } else if ("cloudsoft.dmn1.GetSegmentsAck".equals(type)) {
                    String messageUid = msg.getHeader("message.uid");
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine("SegmentSupport.getSegments response: messageUid=" + messageUid);

                    // The payload is instantiated before the handler lookup, so it is read even
                    // when no caller is waiting; IOException and ClassNotFoundException from it go
                    // to node.error.
                    Map<String, SegmentSummary> segments = (Map<String, SegmentSummary>) node.getProperties().instantiate(msg.getPayload());

                    ResultHandler resultHandler = messageCorrelators.get(messageUid);
                    if (resultHandler != null) {
                        resultHandler.onResult(segments);
                    }

                } else {
                    // Any other type lands here and is reported, not thrown.
                    node.error("Unexpected message type " + type + " received at segment-support@" + node.getAddress());
                }

            } catch (IOException e) {
                node.error(e);
            } catch (ClassNotFoundException e) {
                node.error(e);
            }
        }
    }
}
