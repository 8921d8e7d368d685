/*
 * Shows a dialog of test buttons, one per action, with only an OK button to close it.
 * createDialogArea adds a caption and then calls addToyBoxItems, whose makeButton calls wire each
 * button so that a click runs its Runnable on the UI thread. One action logs which class loaders
 * can see classes from other bundles.
 */
package com.soltator.monterey.management.swt.toy;

import com.soltator.monterey.network.lpp.LppNodeProcessor;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ToyBoxDialog extends Dialog {

	private static final Logger LOG = Loggers.getLogger(ToyBoxDialog.class);

	/** Generates content inside the dialog.
	 * Default implementation can be overridden by subclasses. */
	public void addToyBoxItems(Composite composite) {
		// & marks the next letter as the keyboard mnemonic; the exception escapes the selection
		// handler into the event loop, so error catching there can be exercised.
		makeButton(composite, "Throw Runtime &Exception", "useful for testing logging/error catching framework", new Runnable() {
			public void run() {
				throw new RuntimeException("it wasn't me");
			}
		});
		makeButton(composite, "Check &Dependencies", "print out some dependency info", new Runnable() {
			public void run() {
				printDependencyInfo();
			}
		});
		makeButton(composite, "Graph &1", "make sample graph", new Runnable() {
			public void run() {
				new SampleGraph1().run();
			}
		});
		makeButton(composite, "Pref-style Dialog", "sample prefs/control dialog", new Runnable() {
			public void run() {
				// A null parent makes the window top-level, and because it does not block, this
				// handler returns at once.
				new PrefTypeDialog(null).open();
			}
		});
	}

	protected ToyBoxDialog(Shell parentShell) {
		super(parentShell);		
	}

	/** Creates only the OK button */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/** Creates the toybox control */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.NONE);
		label
				.setText("Area where we can easily add staging/testing commands.");
		addToyBoxItems(composite);
		return composite;
	}

	public static void makeButton(Composite parent, String label, String description, final Runnable action) {
		Button b = new Button(parent, SWT.PUSH);
		// Centred and not grabbing space, so each button keeps its natural size.
		b.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		b.setText(label);
		b.setToolTipText(description);
		b.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
			// Empty, so only widgetSelected runs the action.
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	public void printDependencyInfo() {
		// Loads the network class through this dialog's loader, then loads this dialog's class
		// back through the loader of the class it got, to show whether each side can see the
		// other.
		Class<?> loaded = printCanLoad(getClass(), LppNodeProcessor.class);
		printCanLoad(loaded, getClass());
		Class<?> loadedFromBundle = null;
		try {
			// Loading through the named bundle's own loader shows whether it yields the same
			// class; on failure, the remaining checks are skipped.
			loadedFromBundle = Platform.getBundle("com.soltator.monterey.network").loadClass(LppNodeProcessor.class.getName());
		} catch (ClassNotFoundException e) {
			LOG.info("couldn't load from bundle");
			return;
		}
		printCanLoad(loadedFromBundle, getClass());
		printCanLoad(loaded, BasicNode.class);
		printCanLoad(loadedFromBundle, BasicNode.class);
	}
	
	private Class<?> printCanLoad(Class<?> fromClass, Class<?> targetClass) {
		// A null from an earlier failed load is logged and passed on, so later checks in the chain
		// still run.
		if (fromClass==null||targetClass==null) {
			LOG.info("loading "+targetClass+" from "+fromClass);
			return null;
		}
		LOG.info("loading "+targetClass.getName()+" from "+fromClass.getName()+" (with "+fromClass.getClassLoader()+")");
		try {
			Class<?> loadedClass = fromClass.getClassLoader().loadClass(targetClass.getName());
			// Logs the found class next to targetClass's own loader, so the two loaders can be
			// compared.
			LOG.info("  got it: "+loadedClass+" (its loader "+targetClass.getClassLoader()+")");
			return loadedClass;
		} catch (ClassNotFoundException e) {
			LOG.info("  couldn't do it: "+e);
		}
		return null;
	}
}
