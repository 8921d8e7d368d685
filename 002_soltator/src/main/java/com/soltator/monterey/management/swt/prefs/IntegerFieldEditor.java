/*
 * Text preference field that accepts only integers within optional inclusive bounds: the inherited
 * string check runs first and rejects empty text, then the text is parsed and compared against
 * whatever setBounds last stored.
 */
package com.soltator.monterey.management.swt.prefs;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class IntegerFieldEditor extends StringFieldEditor {

	/**
	 * A null bound leaves that side open, so by default any parseable int passes.
	 */
	Integer boundsMin = null, boundsMax = null;

	public IntegerFieldEditor(String prefStoreKey, String label, Composite fieldEditorParent) {
		super(prefStoreKey, label, fieldEditorParent);
	}
	
	public void setBounds(Integer min, Integer max) {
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
			// Parsing "12.5", "abc" or a value beyond int range throws and yields false; with
			// bounds 1 and 10, "10" passes but "11" fails.
			int d = Integer.parseInt(this.getTextControl().getText());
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
