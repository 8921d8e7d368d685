/*
 * Blocks a caller until an asynchronous task finishes while letting a progress monitor cancel it.
 * The helper polls in short waits instead of one long wait, so a cancel on the monitor is seen
 * within one poll, and it logs progress every ten seconds.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MenuActionUtils {

    private static final Logger LOG = Loggers.getLogger(MenuActionUtils.class);

    /**
     * Wait for the future to be done (i.e. complete or cancelled); or for progress monitor to be cancelled. 
     * If the progress monitor is cancelled then the future is cancelled too.
     */
    public static <T> T waitForSuccessOrCancelled(DmnFuture<T> future, ControlClientSession.CdmProgressMonitor monitor) throws InterruptedException, ExecutionException {
        // Milliseconds: at most 500 per wait, and an info line every 10000.
        final long POLL_PERIOD = 500;
        final long LOG_PERIOD = 10*1000;
        long startTime = System.currentTimeMillis();
        long nextLogTime = startTime + LOG_PERIOD;
        
        while (!future.isDone()) {
            // Cancels with interruption, and only once, because later passes see the future
            // already cancelled; the loop then ends once the future reports done.
            if (monitor.isCanceled() && !future.isCancelled()) {
                future.cancel(true);
            }
            long now = System.currentTimeMillis();
            if (now > nextLogTime) {
                LOG.info("Still waiting after "+TimeUtils.makeTimeString(now - startTime)+" for task "+future.getTaskId());
                nextLogTime = now + LOG_PERIOD;
            }
            // Shortened so the wait ends at the next log time. For example, 9800 ms in, the log is
            // due in 200 ms, so the wait is min(500, 200) = 200.
            long waitTime = Math.min(POLL_PERIOD, nextLogTime - now);
            if (LOG.isLoggable(Level.FINER)) LOG.finer("polling for task "+future.getTaskId()+" after "+
                    TimeUtils.makeTimeString(System.currentTimeMillis() - startTime));
            future.waitForDone(waitTime, TimeUnit.MILLISECONDS);
        }
        assert future.isDone() : "task="+future.getTaskId()+"; done="+future.isDone()+"; task-cancelled="+future.isCancelled()+
                "; monitor-cancelled="+monitor.isCanceled()+
                "; after "+TimeUtils.makeTimeString(System.currentTimeMillis() - startTime);

        // A cancelled task returns null, so a null result cannot tell cancellation from a task
        // that produced null. Otherwise get returns the value or throws ExecutionException on
        // failure.
        if (future.isCancelled()) {
            return null;
        } else {
            return future.get();
        }
    }
}
