/*
 * Builds a styled text field with a row of small icon decorations, a content hint and an error
 * marker, to its right, and forwards every edit to registered expression listeners. initialize
 * lays out two columns, creates the text part and decorations through overridable factory methods,
 * and sizes an invisible strut so the row keeps its height. It then hides every decoration.
 * Decorations are shown one at a time and hidden all together, with async variants for calls off
 * the UI thread. The background and tooltip setters keep remembered values so that enabling and
 * tooltip overrides can be undone.
 */
package com.soltator.utils.eclipse.swt.fields;

import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ExpressionTextField extends Composite {

    private static Logger LOG = Loggers.getLogger(ExpressionTextField.class);

	protected StyledText textField;
	
	public ExpressionTextField(Composite parent, int style) {
		super(parent, style);
		initialize(style);
	}
	
	protected void initialize(int style) {
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 2;
		setLayout(gl);

		// Subclass overrides of createTextFieldPart run here, inside the Composite constructor,
		// before subclass fields are initialised.
		textField = createTextFieldPart(style);

		// fill horizontally; also vertically for multi-line fields
		GridData gd = new GridData(SWT.FILL, ((getStyle()&SWT.MULTI) != 0) ? SWT.FILL : SWT.CENTER, true, true);
		
		textField.setLayoutData(gd);
		
		// Each edit reports the whole current text to every ExpressionModifyListener, not just the
		// change.
		textField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				for (ExpressionModifyListener l : modifyListeners)
					l.modifiedExpression(getExpression());
			}
		});
		
		Composite decorationsComposite = new Composite(this, 0);
		gd = new GridData(SWT.END, SWT.CENTER, false, true);
		decorationsComposite.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.wrap = false;
		rl.marginHeight = 0;
		rl.marginWidth = 0;
		rl.spacing = 1;
		rl.marginLeft = 0;
		rl.marginRight = 0;
		rl.marginTop = 0;
		rl.marginBottom = 0;
		decorationsComposite.setLayout(rl);
		
		createDecorations(decorationsComposite);
		
		// This strut child always reports decorationsStrut as its size and is not in the
		// decorations list, so the row keeps a height even when every decoration is excluded.
		new Composite(decorationsComposite, 0) {
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return decorationsStrut;
			}
		};
		// Measured while all decorations are still included and the strut still reports 1x1, so
		// the height follows the tallest icon.
		decorationsStrut = decorationsComposite.computeSize(-1, -1);
		decorationsStrut.x = 1; // minimum strut width (plus spacing by row layout)
		if (decorationsStrut.y<=10) decorationsStrut.y=10; // minimum strut height
		
		// Starts on the list background colour, remembered for re-enabling and pushed down to
		// every child.
		setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND), true, true);
		
		hideAllDecorations();
	}
	
	
	
	/**
	 * Colour restored by setEnabled(true); null means fall back to the parent's background.
	 */
	private Color backgroundColor;
	
	// set a background (optionally setting a 'remembered background' which will be used when the field is enabled)
	@Override
	public void setBackground(Color color) {
		// The one-argument form always remembers the colour, so plain setBackground calls change
		// what enabling later restores.
		backgroundColor = color;
		super.setBackground(color);
	}
	public void setBackground(Color color, boolean rememberColour, boolean applyRecursively) {
		if (rememberColour) {
			backgroundColor = color;
		}
		super.setBackground(color);
		if (applyRecursively) {
			setBackgroundRecursively(this, color);
		}
	}

	/**
	 * Walks the whole child tree depth-first, so the nested decoration row and strut are
	 * recoloured too.
	 */
	private static void setBackgroundRecursively(Composite parent, Color color) {
		for (Control c : parent.getChildren()) {
			c.setBackground(color);
			if (c instanceof Composite) {
				setBackgroundRecursively((Composite)c, color);
			}
		}
	}
	
	/**
	 * Size returned by the strut; it is replaced in initialize after measuring.
	 */
	Point decorationsStrut = new Point(1,1);

	protected StyledText createTextFieldPart(int style) {
		// Only the MULTI bit of the style matters: it gives a scrolling multi-line field, and
		// otherwise the field is single-line.
		StyledText st = new StyledText(this, (style&SWT.MULTI)==SWT.MULTI ?
			SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL : SWT.SINGLE)
		{
			@Override
			public void setText(String text) {
				// Null becomes empty text, so setText(null) clears the field rather than failing.
				if (text != null)
					super.setText(text);
				else
					super.setText("");
			}

			@Override
			public String getToolTipText() {
				System.out.println("st "+this.hashCode()+" bg is "+getBackground());
				String superTT = super.getToolTipText();
				// The text part's own tooltip wins when non-empty; otherwise it shows the
				// composite's, which may be the override set below.
				if (superTT!=null && superTT.length()>0) return superTT;
				return ExpressionTextField.this.getToolTipText();
			}
		};
		return st;
	}
	
	public StyledText getTextFieldPart() { return textField; }
	
	public String getExpression() {
		if (getTextFieldPart()!=null)
			return getTextFieldPart().getText();
		return null;
	}
	
	/**
	 * Assigns the fields as it registers them, so showHintDecoration and showErrorDecoration
	 * depend on any override doing the same.
	 */
	protected void createDecorations(Composite parent) {
		addDecoration(hintDecoration = createHintDecoration(parent));
		addDecoration(errorDecoration = createErrorDecoration(parent));
	}
	
	protected void addDecoration(Control decoration) {
		decorations.add(decoration);
		// Decorations start hidden but not excluded; initialize relies on this to measure the
		// strut with every icon in place before hideAllDecorations excludes them.
		decoration.setVisible(false);
		decoration.setLayoutData(new RowData());
		((RowData)decoration.getLayoutData()).exclude = false;
	}
	
	protected Control createHintDecoration(Composite parent) {
	    final Image hintImage = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage();	    
	    Label l = new Label(parent, 0);
	    l.setImage(hintImage);
	    return l;
	}
    protected Control createErrorDecoration(Composite parent) {
        final Image errImage = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        Label l = new Label(parent, 0);
        l.setImage(errImage);
        return l;
    }
	
	List<Control> decorations = new ArrayList<Control>();
	Control errorDecoration = null;
	Control hintDecoration = null;
	
	/** shows the error decoration; passing null for message leaves its tooltip unchanged */
	public void showErrorDecoration(String message) {
		// Returns quietly if the decoration was never made or is already disposed, which an async
		// call landing after the field closes can hit.
		if (errorDecoration==null) return;
		if (errorDecoration.isDisposed()) return;
		if (message!=null)
			errorDecoration.setToolTipText(message);
		showDecoration(errorDecoration);
	}
	/** as #showErrorDecoration, but without returning, i.e. executed via SWT async thread */
	public void showErrorDecorationAsync(final String message) {
	    // Queued on the default display's UI thread, so it may run after the caller returns and
	    // after disposal, hence the disposed check above.
	    Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                showErrorDecoration(message);
            }
        });
	}
	
	public void showHintDecoration() {
		showDecoration(hintDecoration);
	}
	
    public void showDecoration(Control d) {
        // Puts the decoration back into the row layout, lays out all descendants again, then
        // advances the text's horizontal index by 2.
        if (d == null) return;
		d.setVisible(true);
		((RowData)d.getLayoutData()).exclude = false;
		layout(true, true);
		if (textField!=null)
			textField.setHorizontalIndex( textField.getHorizontalIndex()+2 );
	}
    
	public void hideAllDecorations() {
		// Excluding removes each decoration from the row so the row collapses to the strut;
		// showDecoration undoes this for one decoration.
		for (Control d : decorations) {
			d.setVisible(false);
			((RowData)d.getLayoutData()).exclude = true;
		}
		layout(true, true);
	}
	
	public void hideAllDecorationsAsync() {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                try {
                    hideAllDecorations();
                    // Also clears any style ranges on the text. An SWTException, such as one from
                    // a widget disposed before this runs, is logged rather than thrown.
                    getTextFieldPart().setStyleRanges(new StyleRange[] {});
                } catch (SWTException e) {
                    LOG.warning("SWTException when hiding decorations, "+e);
                }
            }
        });
    }
	
	/**
	 * A plain list iterated on every edit; adding the same listener twice makes it fire twice.
	 */
	protected List<ExpressionModifyListener> modifyListeners = new ArrayList<ExpressionModifyListener>();
	public interface ExpressionModifyListener {
		public void modifiedExpression(String newExpression);
	}
	
	public void addModifyListener(ExpressionModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ExpressionModifyListener listener) {
		modifyListeners.remove(listener);
	}

	public void addKeyListener(KeyListener e) {
		// Key listeners go to the text part, not this composite, so keystrokes typed into the text
		// reach them.
		textField.addKeyListener(e);
	}
	public void removeKeyListener(KeyListener e) {
		textField.removeKeyListener(e);
	}
	
	@Override
	public void setToolTipText(String msg) {
		// Always stores the regular tooltip but applies it only while no override is set.
		toolTipTextLastRegular = msg;
		
		if (toolTipTextLastOverride==null) {
			super.setToolTipText(msg);
		}
	}
	
	protected String toolTipTextLastOverride = null;
	protected String toolTipTextLastRegular = null;
	public void setToolTipTextOverride(String msg) {
		toolTipTextLastOverride = msg;
		// A non-null override replaces the tooltip; null restores the last regular one.
		if (msg != null)
			super.setToolTipText(msg);
		else
			super.setToolTipText(toolTipTextLastRegular);
	}
	
	public void setEnabled(boolean enabled) {
		// children are not disabled; the field is recoloured and the text part hidden instead
		if (enabled) {
			// Restores the remembered colour, or the parent's when none is remembered, without
			// changing what is remembered.
			setBackground((backgroundColor==null ? getParent().getBackground() : backgroundColor), false, true);
			getTextFieldPart().setVisible(true);
		} else {
			// Uses the inactive-title colour and hides the text, so the contents are not visible
			// while disabled.
			Color colour = Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND);
			setBackground(colour, false, true);
			getTextFieldPart().setVisible(false);
		}
	}
}
