package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog that runs an action when its countdown ends. The default button runs the action
 * at once; Cancel closes the dialog without it (or with it, if so asked). A line under the message
 * shows the time left.
 */
public class CountdownMessageDialog extends MessageDialog {

    private final int countdownSeconds;
    private final Runnable action;
    private final boolean runOnCancel;
    private long deadline;
    private Label timeLeftLabel;
    private boolean actionRun = false;

    public CountdownMessageDialog(Shell parentShell, int defaultIndex, int shellStyle, String title, String message,
            Image titleImage, int dialogImageType, int countdownSeconds, Runnable action, boolean runOnCancel) {
        // Button ids are their indices: 0 runs the action and 1 is Cancel. buttonPressed relies on
        // this.
        super(parentShell, title, titleImage, message, dialogImageType, defaultIndex,
                new String[] { "&OK", IDialogConstants.CANCEL_LABEL });
        setShellStyle(getShellStyle() | shellStyle);
        this.countdownSeconds = countdownSeconds;
        this.action = action;
        this.runOnCancel = runOnCancel;
    }

    public static Image getIconForWarning() {
        return Display.getDefault().getSystemImage(SWT.ICON_WARNING);
    }

    /** the label of the button that runs the action now */
    protected String getDefaultButtonLabel() {
        return "&OK";
    }

    protected String getTextForTimeLeft(long millisLeft, String timeLeftString) {
        return "Continuing automatically in " + timeLeftString + ".";
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Relabelled after creation so that a subclass can choose the label of button 0.
        getButton(0).setText(getDefaultButtonLabel());
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        timeLeftLabel = new Label(parent, SWT.NONE);
        // The deadline is fixed when the area is built, so the countdown starts as the dialog
        // opens.
        deadline = System.currentTimeMillis() + countdownSeconds * 1000L;
        tick();
        return timeLeftLabel;
    }

    private void tick() {
        // Ends the timer chain once the dialog has closed and the label is disposed.
        if (timeLeftLabel == null || timeLeftLabel.isDisposed()) return;
        long millisLeft = deadline - System.currentTimeMillis();
        if (millisLeft <= 0) {
            runAction();
            close();
            return;
        }
        // Rounds up: 1 to 1000 ms left shows "1 second" and 1001 ms shows "2 seconds". Zero is
        // never shown, because that case closes above.
        long seconds = (millisLeft + 999) / 1000;
        timeLeftLabel.setText(getTextForTimeLeft(millisLeft, seconds + (seconds == 1 ? " second" : " seconds")));
        timeLeftLabel.getParent().layout();
        // Rechecked every 250 ms, so the count shown lags the real time left by at most that much.
        timeLeftLabel.getDisplay().timerExec(250, new Runnable() {
            public void run() {
                tick();
            }
        });
    }

    private void runAction() {
        // Guards against running twice, for example if a button press and the countdown's end both
        // arrive.
        if (actionRun) return;
        actionRun = true;
        action.run();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Runs before super closes the dialog.
        if (buttonId == 0 || runOnCancel) runAction();
        super.buttonPressed(buttonId);
    }
}
