package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.controltool.ControlClientSession;

import org.eclipse.core.runtime.IProgressMonitor;

/** Lets control-plane code report progress to, and see cancellation from, an Eclipse job's monitor. */
public class EclipseProgressMonitorAdaptor implements ControlClientSession.CdmProgressMonitor {

    private final IProgressMonitor monitor;

    /**
     * Every call goes straight to the wrapped monitor, so units of work and cancellation follow
     * that monitor's rules. A null monitor fails on the first call.
     */
    public EclipseProgressMonitorAdaptor(IProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public void beginTask(String name, int totalWork) {
        monitor.beginTask(name, totalWork);
    }

    public void subTask(String name) {
        monitor.subTask(name);
    }

    public void worked(int work) {
        monitor.worked(work);
    }

    public void done() {
        monitor.done();
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    public void setCanceled(boolean b) {
        monitor.setCanceled(b);
    }
}
