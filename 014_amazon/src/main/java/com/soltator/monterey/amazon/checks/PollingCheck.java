package com.soltator.monterey.amazon.checks;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.util.logging.Logger;

/**
 * Repeats a check until it succeeds or the deadline passes. The deadline is fixed when the object
 * is constructed, not when polling starts.
 */
public class PollingCheck {
    private static final Logger LOG = Loggers.getLogger(PollingCheck.class);

    private final long endtime;
    private final long sleepInterval;
    private final Check<?> check;

    public PollingCheck(Check<?> check, long checklength, long sleepInterval){
        this.check = check;
        this.endtime = System.currentTimeMillis() + checklength;
        this.sleepInterval = sleepInterval;
    }

    /**
     *  Attempts to check if resource is ready at regular intervals. Will keep checking until either the
     *  check returns true (success), or the check times out (failure). A check will timeout once the
     *  checklength given in the constructor has elapsed.
     */
    public boolean startPolling() {
        LOG.info("Running check '"+check.getDescription()+"' every "+sleepInterval+"ms for "+duration(endtime)+"ms");
        
        // Each failed poll sleeps and refreshes before trying again, so a refresh that throws ends
        // polling with that exception.
        while (endtime > System.currentTimeMillis()){
            if (check.poll()) {
                return true;
            } else {
                sleep();
                check.refreshState();
            }
        }

        // After the deadline there is one last poll of the state from the latest refresh, so a
        // success that arrives during the final sleep still counts.
        return check.poll();
    }

    private void sleep() {
        // The sleep is capped at the time left, so the loop never sleeps past the deadline.
        long sleeptime = Math.min(sleepInterval, (endtime - System.currentTimeMillis()));
        if (sleeptime > 0) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                // An interrupt aborts polling with an unchecked exception instead of returning
                // false.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    private long duration(long endtime) {
        return endtime - System.currentTimeMillis();
    }
}
