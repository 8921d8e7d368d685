/*
 * Cell editor that shows no inline widget and instead opens a shared colour dialog when created.
 * The dialog's callback stores the chosen colour and ends the edit through focusLost, which
 * applies the value only when a colour came back. doGetValue returns that chosen colour, or the
 * colour passed to doSetValue if none was picked.
 */
package com.soltator.monterey.management.swt.segments;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Note - assigning this to e.g. a simple TableViewer column
 * means it pops up the Rgb picker dialogue.
 **/
public class MinimalColourCellEditor extends CellEditor {
	
	private static final Logger LOG = Loggers.getLogger(MinimalColourCellEditor.class);
	
	private Composite editor;
	
	private RGB initialValue,returnValue;
	SharedColourSelectionDialog sharedColourDlg;
	
	public MinimalColourCellEditor(Composite parent) {
		super(parent);
	}

	/**
	 * Runs when the editor is created, so the dialog exists before doSetValue passes it the
	 * starting colour.
	 */
	protected Control createControl(Composite parent) {
		LOG.fine("CC start "+this);
		sharedColourDlg = new SharedColourSelectionDialog();
		         
		editor = new Composite(parent, getStyle());	        
		setValueValid(true);
		// await open colour dialog...
		boolean running = sharedColourDlg.openColourCellDialog(parent.getShell(), new SharedColourSelectionDialog.ColourSelectionListener() {
			@Override
			public void onColourSelected(RGB colour) {
				returnValue = colour;
				if (returnValue==null) setValueValid(true);
				focusLost();
			}
		});
		// When the dialog could not be opened, the edit is cancelled on a later UI event;
		// deferring it lets createControl return its composite first.
		if (!running) {
			Display.getCurrent().asyncExec(new Runnable() { public void run() {
				LOG.fine("blocked");
				returnValue = null;
				setValueValid(false);
				focusLost();
			}});
		}
		LOG.fine("CC end");		
		return editor;
	}

	protected Object doGetValue() {
		LOG.fine("GV "+initialValue+" -> "+returnValue);
		// A null returnValue, after a cancel or a blocked dialog, falls back to the starting
		// colour.
		if (returnValue != null)
			return returnValue;
		else
			return initialValue;
	}

	protected void doSetFocus() {
		focusGained();
	}

	protected void doSetValue(Object value) {
        LOG.fine("SV "+value);
		initialValue = (RGB) value;
		sharedColourDlg.setRGB(initialValue);
	}

	public void focusGained() {
		LOG.fine("FG");
	}
	
	public void focusLost() {
        LOG.fine("FL "+this+" "+isActivated());
		// An edit that returns no colour is ended without applying any value.
		if (returnValue!=null) fireApplyEditorValue();
		if (isActivated()) deactivate();
	}
}
