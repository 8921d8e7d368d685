/*
 * Keeps the most recently requested text in fields and schedules at most one delayed
 * display-thread task at a time. That task reads the fields when it runs, so texts set between
 * scheduling and running are overwritten and only the last is shown.
 */
package com.soltator.monterey.management.swt.viz.statline;

import com.soltator.utils.eclipse.swt.DisplayAsync;
import com.soltator.utils.eclipse.swt.StatusLineContributionItemCopy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** Status line item whose text can be updated from any thread;
 * updates are coalesced and applied in the display thread after a short delay. */
public class StatusItemSelfUpdating extends StatusLineContributionItemCopy {

    public StatusItemSelfUpdating(String id) {
        super(id);
    }

    String textCopy = "";
    String paddedTextCopy = "";
    public void updateTextAsync(String s) {
        textCopy = s;
        // The padded form is built now, with getPadding() on both sides, so the task only copies
        // prepared values.
        paddedTextCopy = ""+getPadding()+textCopy+getPadding();
        if(0==queued) {
            queued++;
            DisplayAsync.runInDisplayThreadWithDelay(new Runnable() {
                public void run() {
                    // Resetting the counter before applying lets a call made after this point
                    // schedule a fresh task instead of being lost.
                    queued = 0;
                    StatusItemSelfUpdating.this.setText(textCopy, paddedTextCopy, true);
                }
            }, 200);
        }
    }
    int queued = 0;
    
    public void setText(String text) {
        textCopy = text;
        super.setText(text);
    }
    
    public void fill(Composite parent) {
        super.fill(parent);
    }
    
    protected int getShadowType() {
        return SWT.SHADOW_IN;
    }
}
