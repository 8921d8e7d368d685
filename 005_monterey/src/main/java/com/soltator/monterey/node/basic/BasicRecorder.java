/*
 * Records node marks while recording is switched on and sends them to the monitor on request.
 * RecorderEmitMarkerProcessor still logs each mark as its parent does, and also queues it when its
 * level is at or above recordMarksLevel. MarkReporter answers NODE_RECORDING control messages with
 * start, stop and report commands, which change that level or send the queue. Both are inner
 * objects that share the recorder's level and queue; getRecorder and getReporter create them
 * lazily, and addProcessors registers them with a node.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.rtt.MarkEvent;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicRecorder implements EventRecorder {

    private static final Logger LOG = LoggingUtils.getLoggerForClass();

    /**
     * Starts at OFF, the highest level value, so nothing is queued until a start command arrives.
     */
    Level recordMarksLevel = Level.OFF;
    /**
     * A concurrent queue, because marks are added during message processing while a report may
     * read it. Neither stop nor report empties it.
     */
    Queue<MarkEvent> recordedMarks = new ConcurrentLinkedQueue<MarkEvent>();
    RecorderEmitMarkerProcessor recorder;
    MarkReporter reporter;

    public class RecorderEmitMarkerProcessor extends EmitMarkerProcessor {
        @Override
        public void mark(@NonNull String msg, @NonNull Level l) {
            // EmitMarkerProcessor.processMessage calls mark, so markers that arrive as
            // EMIT_LOGGING messages are also recorded through this override.
            super.mark(msg, l);
            // After a start at level FINE (500), marks at FINE, INFO (800) and SEVERE (1000) are
            // queued, while FINER (400) is only logged.
            if (l.intValue() >= recordMarksLevel.intValue()) {
                recordedMarks.add(new MarkEvent(msg));
            }
        }
        
        public void markTransition(@NonNull String msg, @NonNull Level l, String transitionId) {
            // Calls super.mark rather than mark, so the transition is queued once with its id and
            // is not queued a second time by the override.
            super.mark(msg, l);
            if (l.intValue() >= recordMarksLevel.intValue()) {
                recordedMarks.add(new MarkEvent(msg, transitionId));
            }
        }
    }

    public static Level getLevelProperty(PropertiesContext props) {
        String levelS = props.getProperty("level");
        // An absent level property means INFO. Level.parse accepts a level name or its int value
        // and throws on anything else.
        return (levelS == null) ? Level.INFO : Level.parse(levelS);
    }

    public void addProcessors(BasicNode node) {
        node.addProcessor(getRecorder());
        node.addProcessor(getReporter());
    }

    public MessageProcessor getRecorder() {
        if (recorder == null)
            recorder = new RecorderEmitMarkerProcessor();
        return recorder;
    }

    public MessageProcessor getReporter() {
        if (reporter == null)
            reporter = new MarkReporter();
        return reporter;
    }

    @Override
    public void mark(String message, Level level) {
        // Marks are dropped until getRecorder has created the recorder.
        if (recorder != null)
            recorder.mark(message, level);
    }

    @Override
    public void markTransition(String message, Level level, String transitionId) {
        if (recorder != null)
            recorder.markTransition(message, level, transitionId);
    }
    
    class MarkReporter extends ControlMessageProcessorForType implements NodeAttachable {

        private AbstractNode node;

        public MarkReporter() {
            super("NODE_RECORDING");
        }

        @Override
        public void processMessage(Message msg) {
            PropertiesContext props;
            try {
                // An unreadable payload is reported to the node as an error, and the message is
                // then dropped.
                props = node.getProperties().instantiateProperties(msg.getPayload());
            } catch (Exception e) {
                String logMessage = "cannot read rtt recording properties for "+msg+": "+e;
                NodeLoggers.MESSAGES.severe(logMessage);
                node.error(logMessage, e);
                return;
            }
            
            try {
                String markerValue = props.getProperty("recordingCommand");
                LOG.info("MARKS AND RTT RECORDING command recieved: "+markerValue+" ("+props.getProperty("level")+")");
                if (markerValue == null)
                    LOG.warning("Null rtt record command recieved");
                else if (markerValue.equals("start")) {
                    recordMarksLevel = getLevelProperty(props);
                } else if (markerValue.equals("stop")) {
                    recordMarksLevel = Level.OFF;
                } else if (markerValue.equals("report")) {
                    // The report carries the whole queue, including marks from earlier start and
                    // stop cycles.
                    MarksAndRttReport rttReport = new MarksAndRttReport(node.getAddress(), null, recordedMarks);
                    LOG.info("MARKS AND RTT RECORDING sending report: "+rttReport);
                    Message rttMessage = BasicControlMessageFactory.INSTANCE.newMarksAndRttReportMessage(rttReport);
                    rttMessage.addHeader("SourceAddress", node.getAddress().toString());
                    node.getCommunications().sendControlMessage(rttMessage, NodeCommunications.ControlDestination.MONITOR);
                } else {
                    LOG.warning("Unknown RTT_RECORD message value " + markerValue);
                }
            } catch (Exception e) {
                // Failures after parsing go to ExceptionUtils.throwRuntime with the message text,
                // unlike payload failures, which go to node.error.
                ExceptionUtils.throwRuntime("Failed to process 'rtt record' message ("+msg+"): "+e, e);
            }
        }

        @Override
        public void postDetach(Node node) {
            this.node = null;
        }

        @Override
        public void preAttach(Node node) {
            // Requires an AbstractNode. processMessage uses this stored node, so messages must not
            // arrive before attachment.
            this.node = (AbstractNode)node;
        }
    }
    
}
