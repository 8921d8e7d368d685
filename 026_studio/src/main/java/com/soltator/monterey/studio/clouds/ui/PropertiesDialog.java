/*
 * Shows a resizable JFace dialog with one labelled text box per key of the constraints map. Each
 * box starts with that key's initial value and is checked against the key's TestFor list as the
 * user types. The validator listener re-runs every registered test on each edit and enables OK
 * only when all of them pass. On OK, each box's text is copied into result under its key, and
 * getResult then exposes it.
 */
package com.soltator.monterey.studio.clouds.ui;

import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor;
import com.soltator.util.collections.CollectionsUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PropertiesDialog extends Dialog {
	private final Map<String, TestFor[]> constraints;
	private final Map<String, String> labels;
	/**
	 * Insertion-ordered, so the rows and the result keep the constraints map's iteration order.
	 */
	private final Map<String, Text> textboxes = new LinkedHashMap<String, Text>();
	private final Properties initialVals = new Properties();
	private final Properties result = new Properties();
	
	private ControlValidatingListener validator = new ControlValidatingListener() {
		public void handleEvent(Event event) {
			// Fires on Modify events from the text boxes, so OK is disabled as soon as any test
			// fails, for example when "abc" is typed into an INTEGER field.
			getButton(OK).setEnabled(validateControls());
		}
	};
	
	public PropertiesDialog(Shell shell, Map<String, TestFor[]> constraints, Map<String, String> labels, Properties initialVals) {
		super(shell);
		this.constraints = constraints;
		this.labels = labels;
		CollectionsUtils.putAllProperties(initialVals, this.initialVals);
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	public Properties getResult() {
		return result;
	}
	
	protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayout(layout);
        composite.setLayoutData(gd);
        
        for (Map.Entry<String, TestFor[]> entry : constraints.entrySet()) {
        	String key = entry.getKey();
        	// Falls back to the raw key when labels has no entry for it.
        	SwtHelpers.makeLabelWithoutWidthHint(composite, (labels.get(key) != null) ? labels.get(key) : key);
        	textboxes.put(key, SwtHelpers.makeText(composite, initialVals.getProperty(key, ""), validator, entry.getValue()));
        }

        return composite;
	}
	
	@Override
	protected void okPressed() {
		for (Map.Entry<String, Text> entry : textboxes.entrySet()) {
			// The boxes are read before super.okPressed closes the dialog and its widgets go away.
			result.put(entry.getKey(), entry.getValue().getText());
		}
		super.okPressed();
	}
}
