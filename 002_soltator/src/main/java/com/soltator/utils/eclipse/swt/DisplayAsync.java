package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.widgets.Display;

/** Runs code later in the display thread, from any thread. */
public class DisplayAsync {

    /** queues the runnable on the display thread and returns at once */
    public static void runInDisplayThread(Runnable r) {
        Display.getDefault().asyncExec(r);
    }

    /** runs the runnable on the display thread once the delay (ms) has passed */
    public static void runInDisplayThreadWithDelay(final Runnable r, final int delayMillis) {
        final Display display = Display.getDefault();
        display.asyncExec(new Runnable() {
            public void run() {
                // timerExec must be called in the display thread, hence the async hop first. The
                // delay counts from when this runs.
                display.timerExec(delayMillis, r);
            }
        });
    }
}
