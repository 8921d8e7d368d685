package com.soltator.monterey;

import com.soltator.util.Loggers;
import com.soltator.util.wait.TimedAssertions;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;

/**
 * Base of tests that start threads: it gives them timed assertions ({@link #waitUtils}), and after
 * each test it reports the threads the test started that are still running a few seconds later.
 */
public abstract class CloudsoftThreadMonitoringTestFixture {

    private static final Logger LOG = Loggers.getLogger(CloudsoftThreadMonitoringTestFixture.class);

    private static final long THREAD_END_WAIT_MILLIS = 2000;

    protected static final TimedAssertions waitUtils = new TimedAssertions(10);

    private Set<Thread> threadsBefore;

    @Before
    public void recordThreads() {
        // A copy of the threads alive before the test; only threads not in it are reported.
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    @After
    public void reportLeftThreads() throws InterruptedException {
        // Waits up to 2 seconds, polling every 50 ms, for new threads to end; leftovers are only
        // logged and never fail the test.
        long end = System.currentTimeMillis() + THREAD_END_WAIT_MILLIS;
        Set<Thread> left = newThreads();
        while (!left.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            left = newThreads();
        }
        for (Thread thread : left) {
            LOG.warning(getClass().getSimpleName()+" left thread running: "+thread);
        }
    }

    private Set<Thread> newThreads() {
        Set<Thread> result = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads that already ended do not count.
            if (thread.isAlive() && !threadsBefore.contains(thread)) result.add(thread);
        }
        return result;
    }
}
