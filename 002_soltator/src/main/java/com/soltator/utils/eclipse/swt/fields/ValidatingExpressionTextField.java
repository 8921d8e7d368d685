/*
 * Re-validates the field's expression off the UI thread whenever its text changes, and shows
 * errors only after a delay. Each change on the UI thread records the expression as the latest
 * submission, clears old problems and error marks, and queues a task on a single-thread scheduled
 * executor. That task runs validate only if its expression is still the latest. On failure it
 * schedules a delayed display step, which builds a message in onValidationFailed and hands it back
 * to the UI thread through Display.asyncExec. The volatile fields track which expression was
 * submitted, run and passed, so the threads can tell stale work from current work.
 */
package com.soltator.utils.eclipse.swt.fields;

import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class ValidatingExpressionTextField extends ExpressionTextField {

    private static Logger LOG = Loggers.getLogger(ValidatingExpressionTextField.class);

    public ValidatingExpressionTextField(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void initialize(int style) {
        super.initialize(style);
        // Every edit, typed or programmatic, goes through onTextChange, so validation is
        // resubmitted for each change.
        getTextFieldPart().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                onTextChange();
            }
        });
        // A single thread runs validation tasks one at a time in submission order, so an older
        // expression's task never overlaps a newer one.
        validationExecutor = Executors.newSingleThreadScheduledExecutor();
        // Routing the SWT dispose event into dispose() queues the executor shutdown even when a
        // parent disposes this widget.
        this.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                dispose();
            }
        });
    }

    protected boolean selfDisposed = false;

    protected ScheduledExecutorService validationExecutor;

    @Override
    public void dispose() {
        if (isDisposed())
            return;
        // selfDisposed stops re-entry: super.dispose fires the SWT.Dispose listener, which calls
        // dispose again before isDisposed turns true.
        if (!selfDisposed) {
            selfDisposed = true;
            // The widget is not yet disposed here, so this final change still submits a validation
            // task, queued ahead of the shutdown task.
            onTextChange();
            disposeValidator();
        }
        super.dispose();
    }

    protected void disposeValidator() {
        //shut the executor down once the tasks already queued have run
        validationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                validationExecutor.shutdown();
            }
        });
    }

    /**
     * Milliseconds; used both as the deadline offset for each change and as the delay of the
     * scheduled display step.
     */
    protected long delayBeforeShowingErrors = 500;

    public void setDelayBeforeShowingErrors(long delayBeforeShowingErrors) {
        this.delayBeforeShowingErrors = delayBeforeShowingErrors;
    }

    public long getDelayBeforeShowingErrors() {
        return this.delayBeforeShowingErrors;
    }

    /**
     * Written on the UI thread by each change; background tasks compare their own expression with
     * it and drop their work once a newer one has been submitted.
     */
    protected volatile String lastExpressionSubmittedForValidation = "";

    /**
     * Set once validate has run for an expression, whether it passed or failed.
     */
    protected volatile String lastExpressionValidationRun = null;

    protected volatile String lastExpressionSuccessfullyValidated = null;

    public String getLastExpressionSuccessfullyValidated() {
        return lastExpressionSuccessfullyValidated;
    }

    /**
     * Absolute time in milliseconds; a display step that fires before this time returns silently,
     * and each new change pushes it forward.
     */
    volatile long nextErrorDisplayTime = -1;

    /** normally called automatically on changes to text, but this can be called
     * to mark that changes have taken place externally to this class and listeners
     * should be cleared etc */
    public void revalidate() {
        // markValidationNeeded reads the text and changes widgets, so it must run on the UI
        // thread; asyncExec lets revalidate be called from any thread.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                markValidationNeeded();
            }
        });
    }

    /** called when the text field is changed, which will schedule a background
     * thread to assess the result */
    protected void onTextChange() {
        markValidationNeeded();
    }

    protected void markValidationNeeded() {
        if (isDisposed()) {
            LOG.info("skipping text field validation after widget disposed");
            return;
        }

        final String thisChangeExpression = getExpression();

        // Deadline for this change only, e.g. a change at t=1000 with the default 500 gives 1500.
        final long thisChangeErrorsDisplayTime = System.currentTimeMillis() + getDelayBeforeShowingErrors();

        // Drops problems from the previous run so the next validate starts from an empty list.
        problems.clear();

        // Set before queuing so any older task still waiting in the queue sees a different value
        // and skips.
        lastExpressionSubmittedForValidation = thisChangeExpression;
        nextErrorDisplayTime = System.currentTimeMillis() + getDelayBeforeShowingErrors();
        // Old error indicators disappear at once on each edit and come back only through the
        // delayed display path.
        hideValidationDecorations();
        clearErrorStyleRange();

        try {
            if (!validationExecutor.isShutdown())
                validationExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the newest submission is validated; tasks for expressions typed
                            // over in the meantime go to onValidationSkippedBecauseNotCurrent.
                            if (thisChangeExpression.equals(lastExpressionSubmittedForValidation)) {
                                problems.clear();
                                // validate may fill problems, which onValidationFailed later turns
                                // into the message.
                                if (!validate(thisChangeExpression)) {
                                    long amtToDelay = thisChangeErrorsDisplayTime - System.currentTimeMillis();
                                    if (amtToDelay <= 0) amtToDelay = 0;
                                    lastExpressionValidationRun = thisChangeExpression;
                                    try {
                                        if (!validationExecutor.isShutdown())
                                            validationExecutor.schedule(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Worked case: one change at t=1000 sets the
                                                        // deadline to 1500; validation fails at 1010 and the
                                                        // step fires at 1510, passes both checks and shows
                                                        // the error.
                                                        if (nextErrorDisplayTime > System.currentTimeMillis())
                                                            return;
                                                        if (!thisChangeExpression.equals(lastExpressionSubmittedForValidation))
                                                            return;
                                                        // Pushing the deadline forward after showing makes
                                                        // any other display step firing within the delay
                                                        // window return early.
                                                        nextErrorDisplayTime = System.currentTimeMillis() + ValidatingExpressionTextField.this.getDelayBeforeShowingErrors();
                                                        onValidationFailed(thisChangeExpression);
                                                    } catch (Exception e) {
                                                        LOG.log(Level.WARNING, "error while displaying validation result for expression " + thisChangeExpression, e);
                                                    }
                                                }
                                            }, getDelayBeforeShowingErrors(), TimeUnit.MILLISECONDS);
                                    } catch (RejectedExecutionException e) {
                                        // ignore, means executor is shutdown
                                    }
                                } else {
                                    // Both fields name the same expression here, which is what
                                    // isCurrentExpressionKnownValid checks against the latest
                                    // submission.
                                    lastExpressionSuccessfullyValidated = thisChangeExpression;
                                    lastExpressionValidationRun = thisChangeExpression;
                                    onValidationSucceeded();
                                }
                            } else {
                                onValidationSkippedBecauseNotCurrent();
                            }
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "error while validating expression " + thisChangeExpression, e);
                        }
                    }
                });
        } catch (RejectedExecutionException e) {
            //ignore, means executor is shutdown
        }
    }

    /** callback when validation is skipped because the text has changed since, will not be run on the UI thread */
    protected void onValidationSkippedBecauseNotCurrent() {
    }

    /** callback when validation succeeds, will not be run on the UI thread */
    protected void onValidationSucceeded() {
    }

    protected List<IValidationProblem> problems = Collections.synchronizedList(new ArrayList<IValidationProblem>());

    /* callback when validation fails, will not be run on the UI thread; the failure display is updated on the UI thread */
    protected void onValidationFailed(final String thisExpression) {
        IValidationProblem p;

        StringBuffer message = new StringBuffer();

        // Three problems give "first description (and 2 other errors)", two give "(and 1 other
        // error)", one gives the description alone.
        if (!problems.isEmpty()) {
            try {
                p = problems.get(0);
            } catch (IndexOutOfBoundsException e) {
                // list may have been cleared concurrently
                return;
            }
            message.append(p.getDescription());
            int numOthers = problems.size() - 1;
            if (numOthers > 0) {
                message.append(" (and ");
                message.append("" + numOthers);
                message.append(" other error");
                if (numOthers > 1)
                    message.append("s");
                message.append(")");
            }

        } else {
            // Without recorded problems there is no range to underline, so only the generic
            // message is shown.
            p = null;
            message.append("Invalid entry");
        }

        // Widgets may only be touched on the UI thread; disposal and staleness are checked again
        // there because either can change before the runnable runs.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (isDisposed())
                    return;
                if (!thisExpression.equals(lastExpressionSubmittedForValidation))
                    return;
                showValidationFailedDisplay(p, message.toString());
            }
        });
    }

    /**
     * Returns true if the current text has been validated as good and no changes have been made since that time
     */
    public boolean isCurrentExpressionKnownValid() {
        // Any edit changes the latest submission, so this stays false until validation of the new
        // text succeeds.
        if (lastExpressionSuccessfullyValidated != null && lastExpressionSuccessfullyValidated.equals(lastExpressionSubmittedForValidation)) {
            return true;
        }
        return false;
    }

    /**
     * Called on the executor thread, never the UI thread; returning false starts the delayed
     * failure display.
     */
    protected abstract boolean validate(String expression);

    /**
     * Lets defaultTooltip be saved only once per error episode.
     */
    private boolean errorTooltipIsShowing = false;
    private String defaultTooltip = null;

    protected void showValidationFailedDisplay(@Nullable IValidationProblem p, @NonNull String message) {
        // Only the first failure saves the tooltip, so later failures cannot overwrite the saved
        // value with an error message.
        if (!errorTooltipIsShowing) {
            errorTooltipIsShowing = true;
            defaultTooltip = getToolTipText();
        }

        setToolTipText(message);
        showErrorDecoration(message);
        // Only problems that carry a source range get the red underline; others show just the
        // tooltip and decoration.
        if (p instanceof IValidationProblem.IWithRange)
            setErrorStyleRange((IValidationProblem.IWithRange) p);
    }

    protected void setErrorStyleRange(IValidationProblem.IWithRange p) {
        // The end is inclusive, hence the +1: start 4, end 6 gives length 3. A negative start
        // means the problem has no position.
        if (p.getSourceStart() >= 0)
            setErrorStyleRange(p.getSourceStart(), p.getSourceEnd() + 1 - p.getSourceStart());
    }

    protected void setErrorStyleRange(int sourceStart, int length) {
        StyleRange sr = new StyleRange();
        sr.start = sourceStart;
        sr.length = length;
        sr.underline = true;
        sr.underlineStyle = SWT.UNDERLINE_ERROR;
        sr.foreground = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(getDisplay(), CloudsoftColor.RED);
        sr.underlineColor = sr.foreground;
        // Empty ranges and ranges running past the current text end are dropped instead of being
        // applied.
        if (sr.start >= 0 && sr.length > 0 && sr.start + sr.length <= getTextFieldPart().getText().length())
            getTextFieldPart().setStyleRange(sr);
    }

    protected void clearErrorStyleRange() {
        // An empty array replaces every style range in the text part.
        getTextFieldPart().setStyleRanges(new StyleRange[] {});
    }

    public void hideValidationDecorations() {
        if (isDisposed())
            return;
        // Restores the tooltip saved when the first error was shown; it is null if no error has
        // been shown yet.
        setToolTipText(defaultTooltip);

        errorTooltipIsShowing = false;

        // Both decorations are hidden and excluded from the row layout, so they take no space;
        // layout(true, true) then re-lays out every descendant.
        for (Control d : new Control[] { errorDecoration, hintDecoration }) {
            d.setVisible(false);
            ((RowData) d.getLayoutData()).exclude = true;
        }
        layout(true, true);
    }

}
