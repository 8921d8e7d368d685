/*
 * Sends a node's machine load to the monitor from a background thread, configured by control
 * messages handled under the MACHINE_LOAD_REPORTING_CONFIG type given to the superclass. preAttach
 * must run first to record the node. processMessage then reads three properties from the payload,
 * and initialiseReporting replaces any existing reporter thread with a new one running a Reporter.
 * The Reporter sends a full report every reporting period. Between those reports it samples load
 * every trigger period and reports early when CPU use reaches the trigger value. postDetach
 * interrupts the thread, which then sends one last report if the node is not disposed.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.MachineLoadData;
import com.soltator.util.proc.MachineLoadGetter;

import java.io.IOException;
import java.util.logging.Logger;

public class MachineLoadReporter extends ControlMessageProcessorForType implements NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(MachineLoadReporter.class);
    
    /**
     * Set in preAttach; processMessage and the Reporter both dereference it, so attachment has to
     * happen before the first config message.
     */
    private Node node;
    /**
     * Current reporter thread, read and written under this object's lock; it is null before
     * configuration and after detach.
     */
    private Thread thread;

    public MachineLoadReporter() {
        super("MACHINE_LOAD_REPORTING_CONFIG");
    }

    @Override
    public synchronized void preAttach(Node node) {
        this.node = node;
    }
    
    @Override
    public synchronized void postDetach(Node node) {
        // Interrupting makes the Reporter's sleep throw InterruptedException, which ends its loop
        // and leads to its final report.
        if (thread != null) thread.interrupt();
        thread = null;
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            String periodString = props.getProperty("reportingPeriodMilliseconds");
            String triggerPeriodString = props.getProperty("reportingTriggerSamplingPeriodMilliseconds");
            String triggerValueString = props.getProperty("reportingTriggerValue");
            try {
                // A missing property becomes -1, and the Reporter treats a negative period as
                // disabled.
                int reportingPeriod = (periodString == null) ? -1 : Integer.parseInt(periodString);
                int triggerPeriod = (triggerPeriodString == null) ? -1 : Integer.parseInt(triggerPeriodString);
                // Parsed as a double because the Reporter compares it with a CPU percentage. When
                // it is missing, the -1 is met by any reading of -1 or more.
                double triggerValue = (triggerValueString == null) ? -1 : Double.parseDouble(triggerValueString);
                initialiseReporting(reportingPeriod, triggerPeriod, triggerValue);
            } catch (NumberFormatException e) {
                // A malformed number is reported to the node, and any reporter already running
                // keeps its old settings.
                node.error("Encountered non-numeric value in property", e);
            }
        } catch (IOException e) {
            node.error("Couldn't read propreties payload ("+msg+"): "+e, e);
        } catch (ClassNotFoundException e) {
            node.error("Couldn't instantiate propreties payload ("+msg+"): "+e, e);
        }
    }

    private synchronized void initialiseReporting(int reportingPeriod, int triggerSamplingPeriod, double triggerValue) {
        // The old thread is interrupted but not waited for, so its final report can be sent while
        // the new reporter starts.
        if (thread != null) {
            thread.interrupt();
        }
        thread = CloudsoftThreadFactory.createThread(node.getAddress() + "-Machine-Load-Reporter", new Reporter(reportingPeriod, triggerSamplingPeriod, triggerValue), true);
    }
    
    private void sendReport(MachineLoadData load) {
        MachineLoadReport report = new MachineLoadReport(node.getAddress(), load);
        try {
            node.getCommunications().sendControlMessage(
                    BasicControlMessageFactory.INSTANCE.newMachineLoadMessage(report),
                    NodeCommunications.ControlDestination.MONITOR);
        } catch (Exception e) {
            // Once the thread is interrupted, by detach or reconfiguration, a send failure is
            // dropped. Otherwise it is handed to ExceptionUtils.throwRuntime on the Reporter's
            // thread.
            if (!Thread.currentThread().isInterrupted()) {
                ExceptionUtils.throwRuntime(e);
            }
            // failures are ignored if the thread is already interrupted
        }
    }
    
    protected class Reporter implements Runnable {

        /**
         * Each Reporter has its own getter. The trigger check only calls peek, and get is called
         * just before a report is sent.
         */
        MachineLoadGetter loader = new MachineLoadGetter();
        final int reportingPeriod;
        final int triggerSamplingPeriod;
        final double triggerValue;

        public Reporter(int reportingPeriod, int triggerSamplingPeriod, double triggerValue) {
            this.reportingPeriod = reportingPeriod;
            this.triggerSamplingPeriod = triggerSamplingPeriod;
            this.triggerValue = triggerValue;
        }

        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();
                // A negative period becomes Long.MAX_VALUE, so that deadline is never reached. For
                // example, period 5000 at now=1000 gives a first report at 6000.
                long nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now + reportingPeriod;
                long nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now + triggerSamplingPeriod;;
                
                while (!Thread.currentThread().isInterrupted()) {
                    now = System.currentTimeMillis();
                    // A full report resets both deadlines, so a trigger sample does not follow
                    // straight after it.
                    if (now >= nextReportTime) {
                        MachineLoadData load = loader.get();
                        sendReport(load);
                        nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now + reportingPeriod;
                        nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now + triggerSamplingPeriod;;
                    } else if (now >= nextTriggerPollTime) {
                        MachineLoadData currentLoad = loader.peek();
                        // A triggered report also pushes back the next periodic one. With period
                        // 10000, sampling 1000 and trigger 80, a reading of 85 at t=3000 sends a
                        // report and moves the next periodic report to 13000.
                        if (currentLoad.getJavaCpuTimePercentageAdjusted() >= triggerValue) {
                            currentLoad = loader.get();
                            sendReport(currentLoad);
                            nextReportTime = (reportingPeriod < 0) ? Long.MAX_VALUE : now + reportingPeriod;
                        }
                        nextTriggerPollTime = (triggerSamplingPeriod < 0) ? Long.MAX_VALUE : now + triggerSamplingPeriod;;
                    }
                    
                    // Sleeps until the earlier deadline, and the result is never negative. If both
                    // periods are disabled, the sleep is about Long.MAX_VALUE and lasts until an
                    // interrupt. A period of 0 gives a zero sleep.
                    long sleepTime = (nextReportTime < nextTriggerPollTime) ? (nextReportTime - now) : (nextTriggerPollTime - now);
                    Thread.sleep(sleepTime);
                }

            } catch (InterruptedException e) {
                // good - regular way to exit.
                Thread.currentThread().interrupt();
            } catch (CommsException e) {
                // A CommsException is rethrown out of run only while the node is live; after
                // disposal it is only logged at fine level.
                if (!((BasicNode)node).isDisposed()) {
                    LOG.warning("unable to send report from "+this+" (rethrowing): "+e);
                    throw e;
                } else {
                    LOG.fine("abandoning attempt to send report from "+this+"; comms exception when disposed");
                }
            }

            // Runs after the loop ends, normally because of an interrupt. Since the catch restored
            // the interrupt flag, sendReport drops any send failure on this last report.
            if ((node instanceof BasicNode) && !((BasicNode)node).isDisposed()) {
                MachineLoadData load = loader.get();
                try {
                    sendReport(load);
                } catch (RuntimeInterruptedException e) {
                    // i.e. when node is terminated; no point logging
                } catch (RuntimeException e) {
                    // Other runtime failures are dropped once the node is disposed.
                    if (!((BasicNode)node).isDisposed()) {
                        throw e;
                    }
                }
            }
        }
    }
}
