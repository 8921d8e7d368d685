/*
 * Edits the comma-separated list of excluded geography ids kept under the
 * "cdm.policy.intergeo.excluded" preference. parseString turns the stored text into list items,
 * each padded with trailing spaces, and createList trims the items and joins them back into the
 * stored form. To add an item, getNewInputObject gathers the ids of the session's active
 * locations, removes those already in the list, and lets the user pick one of the rest in
 * GeographyDialog.
 */
package com.soltator.monterey.management.swt.prefs;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class GeographyExclusionsEditor extends ListEditor {

    GeographyExclusionsEditor(Composite parent) {
        super("cdm.policy.intergeo.excluded", "Currently Excluded", parent);
    }

    /**
     * A simple dialog to let the user choose a geography to exclude
     */
    class GeographyDialog extends Dialog {
        
        /**
         * Starts as null and is set to the combo's first item when the dialog area is built, so
         * pressing OK without changing the combo returns that first geography.
         */
        private String selection;
        private String[] geographies;
        
        public GeographyDialog(Shell parentShell, String[] geographies) {
            super(parentShell);
            this.selection = null;
            this.geographies = geographies;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            
            this.getShell().setText("Select Geography To Exclude");
            
            Composite composite = (Composite) super.createDialogArea(parent);
            Composite innerComposite = new Composite(composite, SWT.NONE);
            innerComposite.setLayoutData(new GridData());
            GridLayout gl = new GridLayout();
            gl.numColumns = 2;
            innerComposite.setLayout(gl);

            Label label = new Label(innerComposite, SWT.NONE);
            label.setText("Exclude ");
            label.setLayoutData(new GridData());
            
            final Combo combo = new Combo(innerComposite, SWT.READ_ONLY);
            for (String x : geographies) {
                combo.add(x);
            }
            // select(0) assumes at least one geography; getNewInputObject opens the dialog only
            // when one or more is available.
            combo.select(0);
            selection = combo.getItem(combo.getSelectionIndex());
            
            GridData gd = new GridData();
            combo.setLayoutData(gd);
            
            combo.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    selection = combo.getItem(combo.getSelectionIndex());
                }
            });
            
            applyDialogFont(composite);
            return composite;
        }

        public String getSelection() { return selection; }
    }
    
    @Override
    protected String getNewInputObject() {
        // Find out which geographies are still not excluded, so that we only present those
        Set<String> availableGeographies = new TreeSet<String>();
        // With no session or no network info this loop sees an empty collection, so no geographies
        // are available and nothing is added.
        for (MontereyActiveLocation location : getActiveLocations()) {
            availableGeographies.add(location.getLocation().getId());
        }
        String[] items = this.getList().getItems();
        for (String geography : items) {
            // List items carry padding, so they are trimmed before being matched against the bare
            // location ids.
            availableGeographies.remove(fromPaddedString(geography));
        }
        // Returning null tells ListEditor to add nothing, so the dialog is never opened with an
        // empty choice.
        if (availableGeographies.size() < 1) { return null; }

        // We have some geographies to show, we'll prompt the user
        String[] geographies = availableGeographies.toArray(new String[0]);

        GeographyDialog geographyDialog = new GeographyDialog(getShell(), geographies);
        if (geographyDialog.open() == Dialog.OK) { return toPaddedString(geographyDialog.getSelection()); }
        else { return null; }
    }

    @Override
    protected String[] parseString(String stringList) {
        // An empty stored string gives no items, rather than a single item made only of padding.
        if (stringList.length() == 0) { return new String[0]; }
        // Each stored id is padded for display, e.g. "a,b" becomes the items "a     " and "b
        // ".
        String[] split = stringList.split(",");
        for (int i=0; i<split.length; i++) {
            split[i] = toPaddedString(split[i]);
        }
        return split;
    }

    @Override
    protected String createList(String[] items) {
        // Trims a copy, so the items shown in the list keep their padding while the stored string
        // holds bare ids.
        String[] copy = items.clone();
        for (int i=0; i<copy.length; i++) {
            copy[i] = fromPaddedString(copy[i]);
        }
        return StringUtils.join(copy, ",");
    }

    private String toPaddedString(String geoName) {
        return geoName + "     ";
    }

    private String fromPaddedString(String padded) {
        return padded.trim();
    }

    private Collection<MontereyActiveLocation> getActiveLocations() {
        ControlClientSession session =  ManagementConsoleGui.getInstance().getSession();
        // The session's network info is cast to the legacy network info type to reach its active
        // locations.
        LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) ((session != null) ? session.getNetworkInfo() : null);
        
        // Return the active locations (or empty set)
        return (networkInfo != null) ? networkInfo.getActiveLocations() : Collections.<MontereyActiveLocation>emptySet();
    }
}
