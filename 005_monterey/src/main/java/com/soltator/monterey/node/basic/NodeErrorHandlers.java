/*
 * Supplies three NodeErrorHandler implementations that a node attaches to itself, each holding the
 * node reference from preAttach until postDetach. The logging handler only logs the error with the
 * node. The reporting handler also sends an error control message to the monitor, as long as the
 * node is still attached and not disposed. The monitoring handler ignores every error except
 * OutOfMemoryError, for which it asks the node to dump diagnostics to the log.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.util.Loggers;
import com.soltator.util.SerializableThrowableSurrogate;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.logging.Level;

public class NodeErrorHandlers {

    public static class LoggingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {

        /**
         * Null before preAttach and after postDetach, so log lines written then show "null" as the
         * node.
         */
        Node node;
        
        public void onNodeError(String msg, Throwable e) {
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+": "+msg, e);
        }

        public void postDetach(Node node) {
            this.node = null;
        }

        public void preAttach(Node node) {
            this.node = node;
        }
    }
    
    public static class ReportingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {

        private BasicNode node;
        
        public void onNodeError(String msg, Throwable e) {
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+" (reporting to monitor): "+msg, e);
            
            // When the handler is detached or the node is disposed, only the log entry above is
            // written.
            if (node != null && !node.isDisposed()) {
                try {
                    // The message carries the node's address, the text and the throwable after
                    // makeSerializable. A CommsException from sending is logged, not propagated,
                    // so reporting never throws it back to the caller.
                    node.getCommunications().sendControlMessage(
                            BasicControlMessageFactory.INSTANCE.newErrorMessage(node.getAddress(), msg, SerializableThrowableSurrogate.makeSerializable(e)),
                            NodeCommunications.ControlDestination.MONITOR);
                } catch (CommsException e2) {
                    Loggers.ERRORS.log(Level.WARNING, "Error at "+node+"; failed to report to monitor: "+msg, e2);
                }
            }
        }

        public void postDetach(Node node) {
            this.node = null;
        }

        public void preAttach(Node node) {
            // The cast requires a BasicNode; attaching to any other Node fails here with
            // ClassCastException.
            this.node = (BasicNode) node;
        }
    }
    
    public static class MonitoringNodeErrorHandler implements NodeErrorHandler, NodeAttachable {

        private BasicNode node;
        
        public void onNodeError(String msg, Throwable e) {
            // Every other kind of error is dropped without being logged by this handler.
            if (e instanceof OutOfMemoryError) {
                // Dump the diagnostics at WARNING level (unless done recently), so the logfile 
                // contains the diagnostic data.
                
                try {
                    node.dumpDiagnosticsIfNotDoneRecently(Loggers.DIAGNOSTICS, Level.WARNING);
                } catch (RuntimeInterruptedException e2) {
                    // Interruption is passed on to the caller, while any other failure during
                    // collection is only logged at SEVERE, so the original error handling is not
                    // replaced by it.
                    throw e2;
                } catch(Throwable t) {
                    Loggers.ERRORS.log(Level.SEVERE, "Error collecting diagnostics", t);
                }
            }
        }

        public void postDetach(Node node) {
            this.node = null;
        }

        public void preAttach(Node node) {
            this.node = (BasicNode) node;
        }
    }
    
    private NodeErrorHandlers() {
        // prevent instantiation
    }
}
