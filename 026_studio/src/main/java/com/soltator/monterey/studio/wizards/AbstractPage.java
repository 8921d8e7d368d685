/*
 * Base wizard page with helpers for its subclasses. Two helpers enable or disable controls and
 * grey their text. Two smaller helpers work on strings and text fields. Both enable helpers share
 * the same lazily fetched colours.
 */
package com.soltator.monterey.studio.wizards;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractPage extends WizardPage {

	public static final int CHILD_INDENT= 20;
	public static final int GROUP_SPACING= 10;
	
	/**
	 * System colours come from the Display rather than being created, so the page has none of its
	 * own to dispose.
	 */
	private Color black;
	private Color gray;

	protected AbstractPage(String pageName, String pageTitle) {
		super(pageName, pageTitle, null);
	}

	/**
	 * The colours are fetched from the first control's display, so callers must pass at least one
	 * control.
	 */
	protected void enableControls(boolean enabled, Control... controls) {
		initColours(controls[0].getDisplay());
		for (Control c : controls) {
			c.setEnabled(enabled);
			c.setForeground(enabled ? black : gray);
		}
	}

	/**
	 * Touches only the direct children of container, not nested descendants. Any control in
	 * exclude keeps its current state.
	 */
	protected void enableChildren(boolean enabled, Composite container, Control... exclude) {
		initColours(container.getDisplay());
		Set<Control> excludedControls = new HashSet<Control>();
		excludedControls.addAll(Arrays.asList(exclude));
		
		for (Control c : container.getChildren()) {
			if (!excludedControls.contains(c)) {
				c.setEnabled(enabled);
				c.setForeground(enabled ? black : gray);
			}
		}
	}

	private void initColours(Display display) {
		// gray serves as the "already loaded" flag, because gray and black are always assigned
		// together.
		if (gray!=null)
			return;
		gray = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		black = display.getSystemColor(SWT.COLOR_BLACK);
	}

	/**
	 * True when the string has no upper-case letters: "abc1" and "" give true, "aBc" gives false.
	 */
	protected static boolean isLowerCase(String s) {
		return s.toLowerCase().equals(s);
	}

	protected static void setTextIfNeeded(Text widget, String text) {
		// Skips setText when the text is unchanged, so no needless Modify event fires. This stops
		// a Modify listener that writes back into its own field from calling itself again.
		if (!widget.getText().equals(text))
			widget.setText(text);
	}

}
