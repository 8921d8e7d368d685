package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;

import java.util.List;

public interface Dmn1ErrorInfo {

    public enum ErrorSeverity {
        ERROR, WARNING
    }
    
    /**
     * One collected error or warning; the factory methods differ only in the severity they stamp
     * on the report.
     */
    public static class ControlSideErrorReport {
        /**
         * Copies node address, summary and throwable out of the node's error report and marks it
         * ERROR.
         */
        public static ControlSideErrorReport newError(int id, BasicControlMessageFactory.ErrorReport report) {
            return new ControlSideErrorReport(id, report.nodeAddress, report.summary, report.error, ErrorSeverity.ERROR);
        }

        /**
         * Same copy as newError but marked WARNING.
         */
        public static ControlSideErrorReport newWarning(int id, BasicControlMessageFactory.ErrorReport report) {
            return new ControlSideErrorReport(id, report.nodeAddress, report.summary, report.error, ErrorSeverity.WARNING);
        }

        public static ControlSideErrorReport newError(int id, NodeId nodeAddress, String summary, Throwable error) {
            return new ControlSideErrorReport(id, nodeAddress, summary, error, ErrorSeverity.ERROR);
        }

        public static ControlSideErrorReport newWarning(int id, NodeId nodeAddress, String summary, Throwable error) {
            return new ControlSideErrorReport(id, nodeAddress, summary, error, ErrorSeverity.WARNING);
        }

        /** Identifier of this report */
        public final int id;

        /** The address of the node that reported this error */
        public final NodeId nodeAddress;

        /** A string summary of the type of error */
        public final String summary;

        /** Throwable associated with the error */
        public final Throwable error;

        public final ErrorSeverity severity;

        public ControlSideErrorReport(int id, NodeId nodeAddress, String summary, Throwable error, ErrorSeverity severity) {
            this.id = id;
            this.nodeAddress = nodeAddress;
            this.summary = summary;
            this.error = error;
            this.severity = severity;
        }

        @Override
        public String toString() {
            return "id="+id+"; node="+nodeAddress+"; severity="+severity+"; summary="+summary+"; error="+error;
        }
    }

    /**
     * Event from a node queue; unlike ControlSideErrorReport, severity here is free text, not
     * ErrorSeverity.
     */
    public static class NodeQueueEvent {
        public final int id;
        public final String severity;
        public final NodeId sender;
        public final String description;


        public NodeQueueEvent(int id, String severity, NodeId sender, String description) {
            this.id = id;
            this.severity = severity;
            this.sender = sender;
            this.description = description;
        }


        @Override
        public String toString() {
            return "id="+id+"; sender="+sender+"; severity="+severity+"; description="+description;
        }
    }

    /**
     * Each call hands back the next batch of each kind, so repeated calls walk forward through the
     * collected entries.
     */
    public static interface Dmn1ErrorInfoIterator {
        /**
         * Get the next list of errors.
         * */
        public List<ControlSideErrorReport> getNextErrors();
        /**
         * Get the next list of warnings.
         * */
        public List<ControlSideErrorReport> getNextWarnings();
        /**
         * Get the next list of node queue events.
         * */
        public List<NodeQueueEvent> getNextNodeQueueEvents();
    }

    /**
     * Get a list of collected errors. Maximum number of entries
     * returned is max
     * 
     * @param max maximum results to return
     * */
    public List<ControlSideErrorReport> getErrors(int max);

    /**
     * Get a list of collected warnings. Maximum
     * number of entries returned is max
     * 
     * @param max maximum results to return
     * */
    public List<ControlSideErrorReport> getWarnings(int max);

    /**
     * Get a list of node queue events. Maximum number
     * of entries returned is max
     * 
     * @param max maximum results to return
     * */
    public List<NodeQueueEvent> getNodeQueueEvents(int max);

}
