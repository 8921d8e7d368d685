/*
 * Provides three node error handlers: one logs, one logs and also sends an error control message
 * to the monitor, and one gathers diagnostics on out-of-memory errors. Each keeps the node given
 * in preAttach and clears it in postDetach. The reporting and monitoring handlers cast the node to
 * BasicNode, so they need that implementation.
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

    /**
     * Only holds nested handler classes, so it is never instantiated.
     */
    private NodeErrorHandlers() {
    }

    public static class LoggingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        Node node;
        @Override
        public void onNodeError(String msg, Throwable e) {
            // After detach the node is null, and the log line shows "null" in its place.
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+": "+msg, e);
        }
        @Override
        public void postDetach(Node node) {
            this.node = null;
        }
        @Override
        public void preAttach(Node node) {
            this.node = node;
        }
    }
    
    public static class ReportingNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        private BasicNode node;
        @Override
        public void onNodeError(String msg, Throwable e) {
            Loggers.ERRORS.log(Level.WARNING, "Error at "+node+" (reporting to monitor): "+msg, e);
            // The warning above is always logged, but the send is skipped after detach or once the
            // node is disposed.
            if (node != null && !node.isDisposed()) {
                try {
                    // The throwable is converted with makeSerializable before being placed in the
                    // error message built from the node's address.
                    node.getCommunications().sendControlMessage(
                            BasicControlMessageFactory.INSTANCE.newErrorMessage(node.getAddress(), msg, SerializableThrowableSurrogate.makeSerializable(e)),
                            NodeCommunications.ControlDestination.MONITOR);
                } catch (CommsException e2) {
                    // A CommsException raised while reporting is logged here and not propagated to
                    // whoever raised the original error.
                    Loggers.ERRORS.log(Level.WARNING, "Error at "+node+"; failed to report to monitor: "+msg, e2);
                }
            }
        }
        @Override
        public void postDetach(Node node) {
            this.node = null;
        }
        @Override
        public void preAttach(Node node) {
            this.node = (BasicNode) node;
        }
    }
    
    public static class MonitoringNodeErrorHandler implements NodeErrorHandler, NodeAttachable {
        private BasicNode node;
        @Override
        public void onNodeError(String msg, Throwable e) {
            // Only OutOfMemoryError triggers any work; every other error is ignored by this
            // handler.
            if (e instanceof OutOfMemoryError) {
                try {
                    node.dumpDiagnosticsIfNotDoneRecently(Loggers.DIAGNOSTICS, Level.WARNING);
                } catch (RuntimeInterruptedException e2) {
                    throw e2;
                } catch (Throwable t) {
                    Loggers.ERRORS.log(Level.SEVERE, "Error collecting diagnostics", t);
                }
            }
        }
        @Override
        public void postDetach(Node node) {
            this.node = null;
        }
        @Override
        public void preAttach(Node node) {
            this.node = (BasicNode) node;
        }
    }
}
