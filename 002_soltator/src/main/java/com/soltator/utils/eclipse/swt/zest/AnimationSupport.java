/*
 * Runs timed animations by posting progress updates to the SWT display thread from one background
 * thread. startAnimation records an Animatable with its own AnimationProgress and starts the
 * thread when none is running. Each refresh period the thread posts at most one pending update per
 * animation through Display.asyncExec; that update computes the next completion fraction and
 * passes it to updateAnimation. An animation leaves the map once its fraction reaches about 1.0 or
 * it is cancelled, and the thread exits when the map is empty until the next startAnimation.
 */
package com.soltator.utils.eclipse.swt.zest;

import com.soltator.util.Loggers;
import com.soltator.util.MathsUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

public class AnimationSupport {

    private static final Logger LOG = Loggers.getLogger(Animatable.class);

    private Display display;

    private int refreshPeriodMillis;

    public AnimationSupport(Display display) {
        // Defaults to refreshing every 10 ms.
        this(display, 10);
    }

    public AnimationSupport(Display display, int refreshPeriodMillis) {
        this.display = display;
        assert refreshPeriodMillis > 0;
        this.refreshPeriodMillis = refreshPeriodMillis;
    }

    /** registers the animation and makes sure the background thread driving it is running */
    public void startAnimation(Animatable animation, long millisToRun) {
        activeAnimations.put(animation, new AnimationProgress(millisToRun));
        ensureRunning();
    }

    volatile Thread animationThread = null;

    protected void ensureRunning() {
        // Double-checked start: a cheap volatile read first, then a recheck under the lock so only
        // one thread is created.
        if (animationThread != null)
            return;
        synchronized (this) {
            if (animationThread != null) {
                return;
            }
            animationThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (!activeAnimations.isEmpty()) {
                                for (Map.Entry<Animatable, AnimationProgress> entry : activeAnimations.entrySet()) {
                                    updateAnimationAsync(entry);
                                }
                                // The thread sleeps only while animations remain; once the map is
                                // empty it exits instead of waiting.
                                sleep(refreshPeriodMillis);
                            } else {
                                // The thread clears its own reference under the same monitor
                                // ensureRunning holds while creating a thread.
                                synchronized (AnimationSupport.this) {
                                    if (activeAnimations.isEmpty()) {
                                        animationThread = null;
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        animationThread = null;
                    }
                }
            };
            animationThread.start();
        }
    }

    /**
     * Caps how far the fraction may advance in one update, as a share of the whole.
     */
    double minStep = 0.3;

    /** sets the minimum step amount, as a fraction of the total, to advance per step */
    public void setMinStep(double minStep) {
        this.minStep = minStep;
    }

    /**
     * An animation running longer than this multiple of its duration jumps to 1.0; zero or less
     * turns the cutoff off.
     */
    double cancelIfOverrunsByFactor = 2.0;

    private void updateAnimationAsync(final Map.Entry<Animatable, AnimationProgress> entry) {
        final Animatable animation = entry.getKey();
        final AnimationProgress progress = entry.getValue();

        if (animation == null || progress == null) {
            LOG.warning("null key or value for animation, skipping: " + animation + " " + progress);
        } else {
            // pending keeps at most one update per animation queued on the UI thread, so a slow UI
            // thread skips ticks instead of piling them up.
            if (progress.pending.compareAndSet(false, true)) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // An update posted before cancelAnimation ran does nothing once the flag
                        // is set.
                        if (progress.cancelled.get())
                            return;
                        double nextPercent = progress.nextPercent();
                        try {
                            animation.updateAnimation(nextPercent);
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Exception running animation " + animation + " stage " + nextPercent + ": " + e, e);
                        }
                        // Cleared only after the update has run, so the next tick can post again.
                        progress.pending.set(false);
                        // A small tolerance counts values just short of 1 as finished.
                        if (nextPercent >= 0.9999) {
                            activeAnimations.remove(animation);
                        }
                    }
                });
            }
        }
    }

    public void cancelAnimation(Animatable animation) {
        if (animation == null)
            return;
        // Removing before flagging stops new posts, and the flag stops an update that is already
        // queued.
        AnimationProgress ap = activeAnimations.remove(animation);
        if (ap != null)
            ap.cancelled.set(true);
    }

    public interface Animatable {
        void updateAnimation(double percentCompleted);
    }

    public class AnimationProgress {
        public AnimationProgress(long millisToRun) {
            durationMillis = millisToRun;
        }

        public double nextPercent() {
            iters++;
            // A duration of zero or less finishes in a single update.
            if (durationMillis <= 0) {
                // jump straight to end
                return 1.0;
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            // With a duration of 1000 and the factor 2.0, any update after 2000 ms elapsed returns
            // 1.0 and ends the animation.
            if (cancelIfOverrunsByFactor > 0 && elapsedTime > durationMillis * cancelIfOverrunsByFactor)
                return 1.0;
            // Smallest of last+minStep, 1.0 and elapsed/duration: with minStep 0.3, duration 1000
            // and 200 ms elapsed from 0, the result is 0.2.
            lastPercent = MathsUtils.min(lastPercent + minStep, 1.0, 1.0 * elapsedTime / durationMillis);
            return lastPercent;
        }

        double lastPercent = 0;
        final long startTime = System.currentTimeMillis();
        final long durationMillis;
        int iters = 0;

        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean pending = new AtomicBoolean(false);

    }

    /**
     * The background thread iterates this map while UI-thread updates remove entries;
     * ConcurrentHashMap iterators tolerate that without ConcurrentModificationException.
     */
    final Map<Animatable, AnimationProgress> activeAnimations = new ConcurrentHashMap<Animatable, AnimationProgress>();

    /** utility mapping 0-1 onto a sigmoidal 0-1 curve */
    public static double sigmoidal01(double percentCompleted) {
        // Maps 0 to 0, 0.25 to 0.125, 0.5 to 0.5, 0.75 to 0.875 and 1 to 1, so motion is slow near
        // both ends and fastest in the middle.
        return 0.5 + (percentCompleted < 0.5 ? -1 : 1) * (0.5 - (0.5 - Math.abs(0.5 - percentCompleted)) * (0.5 - Math.abs(0.5 - percentCompleted)) * 2);
    }

}
