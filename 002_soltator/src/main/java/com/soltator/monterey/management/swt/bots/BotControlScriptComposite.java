/*
 * Builds the multi-line script editor of the bot view and keeps it in step with the bot set
 * configuration's script candidate. An edit made while the field is visible marks the script
 * invalid and refreshes the view's buttons. A script that parses as a behaviour definition, or is
 * blank, is offered to the configuration with this composite as the proposer token.
 * refreshDisplayAsync copies the configuration's candidate back into the field, except when this
 * composite made the proposal. createControl must run before getText, which uses the field without
 * a null check.
 */
package com.soltator.monterey.management.swt.bots;

import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.bot.parsing.Unparseable;
import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.fields.IValidationProblem;
import com.soltator.utils.eclipse.swt.fields.ValidatingExpressionTextField;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class BotControlScriptComposite {
    private static final Logger LOG = Loggers.getLogger(BotControlScriptComposite.class);
    
    private ValidatingExpressionTextField text;
    private BotView botView;
    
    BotControlScriptComposite(BotView botView) {
        this.botView = botView;
    }
    
    /**
     * Becomes false after a visible edit and stays false until validation succeeds. It is also set
     * false when offering the script to the configuration throws.
     */
    boolean valid = true;

    public Control createControl(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(1, true));
        
        text = new ValidatingExpressionTextField(c, SWT.BORDER|SWT.MULTI) {
            @Override
            protected boolean validate(String expression) {
                // Blank text is accepted without parsing.
                if (expression==null || expression.trim().length() == 0) {
                    return true;
                }
                try {
                    BotSetConfiguration.parseBehaviourDefinition(expression);
                    return true;
                } catch (Unparseable.WithRange e) {
                    problems.add(new IValidationProblem.ValidationProblemWithRange(e.getMessage(), e.getStartIndex(), e.getEndIndex()));
                } catch (Unparseable e) {
                    problems.add(new IValidationProblem.ValidationProblem(e.getMessage()));
                }
                return false;
            }
            
            @Override
            protected void onValidationSucceeded() {
                valid = true;
                try {
                    // If the configuration already held this script, nothing is updated, so the
                    // buttons are reset here to show valid being true again.
                    boolean updated = botView.getBotSetConfiguration().setScriptCandidateIfDifferent(text.getLastExpressionSuccessfullyValidated(), BotControlScriptComposite.this);
                    if (updated) return;
                    if (botView.isDisposed()) return;
                    if (!getDisplay().isDisposed()) {
                        getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                // The view is checked again inside the runnable because it may be
                                // disposed before the runnable runs.
                                if (botView.isDisposed()) return;
                                botView.resetButtons();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while proposing the script marks it invalid and is logged
                    // instead of propagating into the text widget.
                    valid = false;
                    LOG.log(Level.WARNING, "Invalid bot configuration script (internal error): "+e, e);
                }
            }
            
            @Override
            protected void onTextChange() {
                super.onTextChange();
                // Text changes while the field is hidden leave valid and the buttons as they were.
                if (text.isVisible()) {
                    valid = false;
                    botView.resetButtons();
                }
            }
        };
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return c;
    }
    
    public void refreshDisplayAsync(Object proposerToken) {
        // This skips the echo of this composite's own proposal, so the text being typed is not
        // overwritten.
        if (proposerToken==this) return;
        DisplayHelpers.executeDisplay(new Runnable() {
            public void run() {
                // Both checks cover the field or the view being disposed by the time the runnable
                // executes.
                if (text==null || text.isDisposed()) return;
                if (botView==null || botView.isDisposed()) return;
                text.getTextFieldPart().setText(botView.getBotSetConfiguration().getScriptCandidate());
            }
        });
    }
    
    public String getText() {
        return text.getExpression();
    }
    
    public void setText(final String val) {
        // The text is set later on the display thread, so this can be called from any thread. The
        // field is checked for null and disposal when the runnable runs.
        botView.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (text==null || text.isDisposed()) return;
                text.getTextFieldPart().setText(val);
            }
        });
    }
}
