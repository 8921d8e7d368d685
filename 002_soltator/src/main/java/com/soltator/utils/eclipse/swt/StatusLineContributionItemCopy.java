package com.soltator.utils.eclipse.swt;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A status line item showing a text, like the workbench's own status line contribution item but
 * open to subclasses: the shadow and the padding around the text can be changed.
 */
public class StatusLineContributionItemCopy extends ContributionItem {

    /**
     * Width of the label, counted in average characters of the parent's font.
     */
    public static final int DEFAULT_CHAR_WIDTH = 40;

    private final int charWidth;
    private CLabel label;
    private String text = "";
    private String paddedText = "";
    private int widthHint = -1;

    public StatusLineContributionItemCopy(String id) {
        this(id, DEFAULT_CHAR_WIDTH);
    }

    public StatusLineContributionItemCopy(String id, int charWidth) {
        super(id);
        this.charWidth = charWidth;
        // Hidden until setText gives a non-empty text.
        setVisible(false);
    }

    @Override
    public void fill(Composite parent) {
        new Label(parent, SWT.SEPARATOR);
        label = new CLabel(parent, getShadowType());
        GC gc = new GC(parent);
        gc.setFont(parent.getFont());
        // The hint only ever grows: refilling keeps the larger of the earlier hint and the
        // font-based width, e.g. an average character width of 7.0 pixels times 40 characters
        // gives 280.
        widthHint = Math.max(widthHint, (int) (gc.getFontMetrics().getAverageCharacterWidth() * charWidth));
        // The GC is disposed here; it is used only to measure the parent's font.
        gc.dispose();
        StatusLineLayoutData data = new StatusLineLayoutData();
        data.widthHint = widthHint;
        label.setLayoutData(data);
        label.setText(paddedText);
    }

    protected int getShadowType() {
        return SWT.SHADOW_NONE;
    }

    /** put either side of the text */
    protected String getPadding() {
        return " ";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        setText(text, getPadding() + text + getPadding(), false);
    }

    /**
     * Shows the padded text; the item is visible while the text is not empty. With growToFit the
     * item is widened, and the status line laid out again, when the text does not fit.
     */
    public void setText(String text, String paddedText, boolean growToFit) {
        this.text = text;
        this.paddedText = paddedText;
        if (label != null && !label.isDisposed()) {
            label.setText(paddedText);
            if (growToFit) {
                // Natural width of the padded text; the hint is widened when this is larger and
                // never narrowed.
                int needed = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                if (needed > widthHint) {
                    widthHint = needed;
                    ((StatusLineLayoutData) label.getLayoutData()).widthHint = widthHint;
                    // Laying out again makes the new width hint take effect at once.
                    label.getParent().layout(true);
                }
            }
        }
        // Visibility follows the text without padding, so an empty text hides the item even though
        // the padded text is not empty.
        boolean visible = !text.isEmpty();
        if (visible != isVisible()) {
            setVisible(visible);
            // The parent is marked dirty and updated only when visibility actually changes.
            if (getParent() != null) getParent().markDirty();
            if (getParent() != null) getParent().update(true);
        }
    }
}
