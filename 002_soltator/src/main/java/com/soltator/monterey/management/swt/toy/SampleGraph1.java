/*
 * Opens a resizable dialog showing an SWTChart example chart, but only after hasBundle confirms
 * that the charting library can be found; otherwise an error dialog names the missing dependency.
 */
package com.soltator.monterey.management.swt.toy;

import com.soltator.utils.eclipse.swt.DisplayAsync;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** testing impl of SWT Chart */
public class SampleGraph1 implements Runnable {
	public void run() {
		final String id = "org.swtchart";
		final String testClass = "org.swtchart.Chart";
		if (!hasBundle(id, testClass, true))
			return;
		
		// Display.getCurrent() only yields a display on a UI thread, so run() must be called from
		// one.
		Dialog dialog = new Dialog(Display.getCurrent().getActiveShell()) {

			protected boolean isResizable() {
				return true;
			}

			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				Composite chartArea = new Composite(area, SWT.NONE);
				chartArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
						true));
				chartArea.setLayout(new FillLayout());

				InteractiveChartExample cte = new InteractiveChartExample();
				cte.makeChart(chartArea);
				return area;
			}
			
			public void create() {
				// The shell exists only after super.create(), so the title and the 500 by 400 size
				// are set here.
				super.create();
				getShell().setText("Sample Chart");
				getShell().setSize(500, 400);
			}
		};

		dialog.open();
	}

	public static boolean hasBundle(final String id, String optionalClass, boolean warnIfMissing) {
				
		// Platform.getBundle returns null when no bundle with that id is installed, so the class
		// lookup below is the fallback for plain classpath use.
		if (Platform.getBundle(id) != null) return true;
		try {
			// Class.forName throws rather than returning null, so reaching this test means the
			// class was found.
			if (optionalClass!=null && Class.forName(optionalClass)!=null) return true;
		} catch (ClassNotFoundException e) {
			//ignore
		}
		if (warnIfMissing) {
			DisplayAsync.runInDisplayThread(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(),
							"Missing Dependency",
							"Package or bundle '"+id+"' is required for this functionality "+
							"but could not be found in the available plugins or on the classpath for this plugin.");
				}
			});
		}
		return false;
	}

}
