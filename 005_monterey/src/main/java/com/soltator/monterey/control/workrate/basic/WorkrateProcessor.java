/*
 * Sends a node's workrate reports to the monitor from one scheduled thread, configured by control
 * messages handled under the WORKRATE_REPORTING_CONFIG type. preAttach records the BasicNode and
 * creates the executor. processMessage parses the reporting period, trigger sampling period and
 * trigger value, and initialiseReporting schedules a PeriodicReporter and a TriggeredReporter on
 * that executor. Both tasks end in sendReport, which has the node contribute its items to a report
 * covering the time since the previous report. postDetach stops the executor and sends a final
 * report for a live node. peekWorkrateReport builds a report without restarting the period.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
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

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkrateProcessor extends ControlMessageProcessorForType implements NodeAttachable {

    private static final Logger LOG = Loggers.getLoggerForClass();
    
    /**
     * Stays null when preAttach rejects a node that is not a BasicNode, and the executor then
     * stays null too.
     */
    private BasicNode node;
    /**
     * Single-threaded, so the periodic and triggered tasks never run at the same time. postDetach
     * and callers of the public methods still run on their own threads.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> periodicReporterFuture;
    private ScheduledFuture<?> thresholdReporterFuture;
    /**
     * Volatile because sendReport writes it on the executor thread while peekWorkrateReport reads
     * it on other threads. It starts at construction time, so the first report covers the time
     * since then.
     */
    private volatile long lastReportTime = System.currentTimeMillis();

    public WorkrateProcessor() {
        super("WORKRATE_REPORTING_CONFIG");
    }

    @Override
    public void preAttach(Node node) {
        if (!(node instanceof BasicNode)) {
            node.error(getClass().getName()+" is only compatible with "+BasicNode.class.getSimpleName());
            return;
        }
        this.node = (BasicNode) node;
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread(WorkrateProcessor.this.node.getAddress() + "-Workrate-Reporter", r, false);
            }
        });
    }

    @Override
    public synchronized void postDetach(Node node) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Detaching workrate processor "+this+" from node "+node);
        if (executor != null) {
            // For a disposed node the executor is stopped at once, and no final report is
            // attempted.
            if (this.node.isDisposed()) {
                // the node has been terminated, no point waiting
                executor.shutdownNow();
            } else {
                // shut down executor to disallow further work from being scheduled
                executor.shutdown();
                try {
                    // Waits up to one second for a running task. The shutdownNow in finally
                    // interrupts whatever is left, whether the wait succeeded or not. The final
                    // report is then sent on the detaching thread, after the scheduled tasks have
                    // stopped.
                    executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // If interrupted while waiting, the finally block still runs, but the
                    // exception skips the final report.
                    throw ExceptionUtils.throwRuntime(e);
                } finally {
                    executor.shutdownNow();
                }
    
                // Now can send final report with all existing workrate details
                sendFinalReportIfNodeStillRunning();
            }
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Stopping workrate reporting at node "+node.getAddress());
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            String periodString = props.getProperty("reportingPeriodMilliseconds");
            String triggerPeriodString = props.getProperty("reportingTriggerSamplingPeriodMilliseconds");
            String triggerValueString = props.getProperty("reportingTriggerValue");
            try {
                int reportingPeriod = (periodString == null) ? -1 : Integer.parseInt(periodString);
                int triggerPeriod = (triggerPeriodString == null) ? -1 : Integer.parseInt(triggerPeriodString);
                // Parsed as an integer, unlike MachineLoadReporter's double, because it is
                // compared with a received-message count; a value such as "2.5" is rejected as
                // non-numeric.
                int triggerValue = (triggerValueString == null) ? -1 : Integer.parseInt(triggerValueString);
                initialiseReporting(reportingPeriod, triggerPeriod, triggerValue);
            } catch (NumberFormatException e) {
                // Existing schedules are left untouched when a number is malformed.
                node.error("Encountered non-numeric value in property", e);
            }
        } catch (IOException e) {
            node.error("Couldn't read propreties payload ("+msg+"): "+e, e);
        } catch (ClassNotFoundException e) {
            node.error("Couldn't instantiate propreties payload ("+msg+"): "+e, e);
        }
    }

    private synchronized void initialiseReporting(int reportingPeriod, int triggerSamplingPeriod, int triggerValue) {
        LOG.info("Configuring workrate reporting"+((periodicReporterFuture != null || thresholdReporterFuture != null) ? " (replacing existing reporting values)" : "")+": "
                +"node="+node.getAddress()+"; "
                +"period="+reportingPeriod+"; "
                +"triggerSamplingPeriod="+triggerSamplingPeriod+"; "
                +"triggerValue="+triggerValue+"; ");
        // The configuration is accepted if the reporting period is non-negative, or if both the
        // sampling period and the trigger value are. For example, period -1, sampling 500 and
        // value -1 is rejected. This exception is not caught in processMessage.
        if (reportingPeriod < 0 && (triggerSamplingPeriod < 0 || triggerValue < 0)) {
            throw new IllegalArgumentException("Invalid workrate configuration: require at least one of reporting-period or trigger-polling-interval: "
                    +"node="+node.getAddress()+"; "
                    +"period="+reportingPeriod+"; "
                    +"triggerSamplingPeriod="+triggerSamplingPeriod+"; "
                    +"triggerValue="+triggerValue);
        }
        // cancel(false) stops future runs without interrupting a run already in progress.
        if (periodicReporterFuture != null) periodicReporterFuture.cancel(false);
        if (thresholdReporterFuture != null) thresholdReporterFuture.cancel(false);

        if (reportingPeriod > 0) {
            // An initial delay of 0 sends the first report immediately. A period of 5000 then
            // gives reports at about 0, 5000 and 10000 ms after configuration. A period of 0
            // passes the check above but schedules nothing.
            periodicReporterFuture = executor.scheduleAtFixedRate(new PeriodicReporter(), 0, reportingPeriod, TimeUnit.MILLISECONDS);
        }
        if (triggerSamplingPeriod > 0) {
            // Trigger checks also start immediately and then repeat every sampling period.
            thresholdReporterFuture = executor.scheduleAtFixedRate(new TriggeredReporter(triggerValue), 0, triggerSamplingPeriod, TimeUnit.MILLISECONDS);
        }
    }
    
    public WorkrateReport peekWorkrateReport() {
        long reportTime = System.currentTimeMillis();
        // Measures from the last sent report without updating lastReportTime, so peeking does not
        // shorten the next real report's period. For example, a last report at 10000 and a peek at
        // 13000 give a duration of 3000.
        long reportingPeriodDuration = reportTime - lastReportTime;
        WorkrateReport report = new BasicWorkrateReport(reportTime, reportingPeriodDuration, node.getAddress());
        if (node != null) {
            report.addItems(node.peekWorkrateItems());
        }
        return report;
    }
    
    private void sendReport() {
        long reportTime = System.currentTimeMillis();
        long reportingPeriodDuration = reportTime - lastReportTime;
        // Updated before sending, so the next period starts from here even if this send fails.
        lastReportTime = reportTime;
        WorkrateReport report = new BasicWorkrateReport(reportTime, reportingPeriodDuration, node.getAddress());
        node.contributeWorkrateItems(report);
        try {
            node.getCommunications().sendControlMessage(BasicControlMessageFactory.INSTANCE.newNodeWorkrateMessage(report), NodeCommunications.ControlDestination.MONITOR);
        } catch (CommsException e) {
            if (!node.isDisposed()) {
                LOG.log(Level.WARNING, "Unable to send report from "+this+" (rethrowing): "+e, e);
                throw e;
            } else {
                LOG.fine("abandoning attempt to send report from "+this+"; comms exception when disposed");
            }
        } catch (RuntimeInterruptedException e) {
            // Restores the interrupt flag so the caller, the executor thread or detach, can still
            // see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure follows the same rule and is rethrown through
            // ExceptionUtils.throwRuntime.
            if (!node.isDisposed()) {
                LOG.log(Level.WARNING, "Error sending workrate report from "+node.getAddress()+" (rethrowing): "+e, e);
                throw ExceptionUtils.throwRuntime(e);
            } else {
                LOG.log(Level.FINE, "Error sending workrate report from "+node.getAddress()+"; node disposed", e);
            }
        }
    }

    private class PeriodicReporter implements Runnable {
        public void run() {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Workrate reporter sending periodic workrate report for "+node.getAddress());
            }
            try {
                sendReport();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
                if (e instanceof Error) throw (Error) e;
            }
        }
    }

    private class TriggeredReporter implements Runnable {
        private final int triggerValue;

        public TriggeredReporter(int triggerValue) {
            this.triggerValue = triggerValue;
        }
        public void run() {
            try {
                Communications.MessageCounts counts = node.getCommunications().peekMessageCounts();
                // With value 100 and sampling 1000, a count of 150 at a sample sends a report. A
                // trigger value of -1 is met at every sample.
                if (counts.getReceivedMessageCount() >= triggerValue) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("Workrate reporter sending threshold-based workrate report for "+node.getAddress());
                    }
                    sendReport();
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
            }
        }
    }

    public void sendFinalReportIfNodeStillRunning() {
        // Public, and also called by postDetach once the executor has stopped. Nothing is sent for
        // a missing or disposed node.
        if (node != null && !node.isDisposed()) {
            try {
                // Then send any remaining stats
                sendReport();
            } catch (RuntimeInterruptedException e) {
                // Keeps the interrupt visible to the caller instead of letting it pass silently.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // Failures are rethrown only while the node is live, and dropped once it is
                // disposed.
                if (!node.isDisposed()) {
                    LOG.log(Level.WARNING, "Error generating and sending workrate report", e);
                    throw e;
                }
            }
        }
    }
}
