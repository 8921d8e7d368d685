/*
 * Text preference field that accepts only real numbers within optional inclusive bounds: the
 * inherited string check runs first and rejects empty text, then Double.parseDouble parses the
 * text and the result is compared against whatever setBounds last stored.
 */
package com.soltator.monterey.management.swt.prefs;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class RealNumberFieldEditor extends StringFieldEditor {

	/**
	 * A null bound leaves that side open.
	 */
	Double boundsMin = null, boundsMax = null;

	public RealNumberFieldEditor(String prefStoreKey, String label, Composite fieldEditorParent) {
		super(prefStoreKey, label, fieldEditorParent);
	}
	
	public void setBounds(Double min, Double max) {
		this.boundsMin = min;
		this.boundsMax = max;
	}
	
	@Override
	protected void createControl(Composite parent) {
		super.createControl(parent);
	}
	
	public void setToolTipText(String text) {
		this.getLabelControl().setToolTipText(text);
		this.getTextControl().setToolTipText(text);
	}
	
	@Override
	public boolean isEmptyStringAllowed() {
		return false;
	}
	
	@Override
	protected boolean checkState() {
		if (!super.checkState()) {
			return false;
		}
		try {
			// Accepts forms like "1e3" (1000.0); with bounds 0.0 and 2.0, "2.5" fails.
			double d = Double.parseDouble(this.getTextControl().getText());
			if (boundsMin != null && d < boundsMin) {
				return false;
			}
			if (boundsMax != null && d > boundsMax) {
				return false;
			}
			// success
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
}
