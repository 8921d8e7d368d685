package com.soltator.monterey.management.swt.widgets;

import com.soltator.util.PlatformUtils;
import com.soltator.utils.eclipse.swt.DisplayAsync;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolTip;

/**
 * During mouse hover event, the current message is shown in a tool tip.
 * 
 * The message text may change after the tool tip is already showing, e.g. 
 * if the value of the data shown in the tool tip changes.  If we simply set
 * the text on the existing tool tip then that won't change anything.
 * 
 * To remedy this, we cycle between two tool tips; show the text on the one
 * that isn't visible, hide the one that is visible.
 */
public class UpdateableToolTip {

    /**
     * On Windows a single tooltip is hidden and reshown instead of alternating between two.
     * toolTipTwo then stays null and every access to it is guarded.
     */
    static boolean useSingleTooltip = PlatformUtils.isWindows();

    private ToolTip toolTipOne;
    private ToolTip toolTipTwo;
    private boolean useToolTipOne = true;
    boolean isDisposed = false;
    private Composite parent;
    private boolean visible = false;
    private String messageLastSet = "";
    private int y = 0;
    private int x = 0;

    public UpdateableToolTip(final Composite parent) {
        this(parent, false);
    }
    
    public UpdateableToolTip(final Composite parent, final boolean alwaysShowOnHover) {
        this.parent = parent;
        toolTipOne = new ToolTip(parent.getShell(), SWT.NONE);
        // Auto-hide is off, so visibility is driven only by setVisible, from the hover and exit
        // handlers or from callers.
        toolTipOne.setAutoHide(false);
        if (! useSingleTooltip) {
            toolTipTwo = new ToolTip(parent.getShell(), SWT.NONE);
            toolTipTwo.setAutoHide(false);
        }
        parent.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseHover(MouseEvent e) {
                // Without alwaysShowOnHover, hovering neither shows the tip nor moves it. Mouse
                // exit hides it in either case.
                if (alwaysShowOnHover) {
                    setRelativeXY(e.x, e.y);
                    setVisible(true);
                }
            }
            public void mouseExit(MouseEvent e) {
                setVisible(false);
            }
        });
    }
    
    public void setMessage(String message) {
        messageLastSet = message;
        updateMessageInDisplay();
    }

    public String getMessage() {
        return messageLastSet;
    }
    
    AtomicBoolean messageUpdatePending = new AtomicBoolean(false);
    
    public void updateMessage() {
        if (!visible) {
            return;
        }
        // Coalesces calls from any thread into one pending display task. The flag is cleared at
        // the start of updateMessageInDisplay, so a change made while that runs schedules another.
        if (messageUpdatePending.getAndSet(true) == false) {
            DisplayAsync.runInDisplayThread(new Runnable() {
                public void run() {
                    updateMessageInDisplay();
                }});
        }
    }

    private void updateMessageInDisplay() {
        messageUpdatePending.set(false);
        if (!visible || isDisposed()) {
            return;
        }
        String message = getMessage();
        if (useSingleTooltip) {
            toolTipOne.setVisible(false);
            toolTipOne.setMessage(message);
            toolTipOne.setVisible(true);
        } else {
            ToolTip toolTip;
            ToolTip oldToolTip;        
            if (useToolTipOne) {
                toolTip = toolTipOne;
                oldToolTip = toolTipTwo;
            } else {
                toolTip = toolTipTwo;
                oldToolTip = toolTipOne;
            }
            // Alternates which tooltip receives the new text on each update.
            useToolTipOne = !useToolTipOne;
            toolTip.setMessage(message);
            // Order matters: the old tip is shown before the new one is toggled and only hidden at
            // the end. The new tip is hidden then shown so the changed text takes effect, and a
            // tip stays on screen throughout.
            oldToolTip.setVisible(true);
            toolTip.setVisible(false);
            toolTip.setVisible(true);
            oldToolTip.setVisible(false);
        }
    }

    public void setVisible(boolean value) {
        toolTipOne.setVisible(value);
        if (!useSingleTooltip) {
            toolTipTwo.setVisible(value);
        }
        // The flag is set after the tips are toggled, but before updateLocation and
        // updateMessageInDisplay, since both return early when it is false.
        this.visible = value;
        updateLocation();
        updateMessageInDisplay();
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setRelativeXY(int mouse_x, int mouse_y) {
        Composite p = parent;
        // Offsets the tip 20 px right and 45 px down from the pointer, then adds each ancestor's
        // location up the chain of parents.
        int new_x = mouse_x + 20;
        int new_y = mouse_y + 45;
        while (p != null) {
            new_x += p.getLocation().x;
            new_y += p.getLocation().y;
            p = p.getParent();
        }
        this.x = new_x;
        this.y = new_y;
        updateLocation();
    }
    
    private void updateLocation() {
        if (!visible) {
            return;
        }
        toolTipOne.setLocation(x, y);
        if (!useSingleTooltip) {
            toolTipTwo.setLocation(x, y);
        }
    }
    
    public boolean isDisposed() {
        // Reports true when toolTipOne is disposed, or when toolTipTwo is in use and disposed.
        return toolTipOne.isDisposed() || (!useSingleTooltip && toolTipTwo.isDisposed());
    }
    
    public void dispose() {
        toolTipOne.dispose();
        if (! useSingleTooltip) {
            toolTipTwo.dispose();
        }
    }
}
