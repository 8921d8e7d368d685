/*
 * Edits a list of simulated latencies, each a millisecond value for a pair of named locations, and
 * stores them as the single "cdm.prefs.latency" string in the management console's preference
 * store. On page creation the string is parsed into the shared latencies map, and the map's
 * entries become the rows of a read-only three-column table. Add and Edit open the nested
 * EditorDialog, whose OK writes straight into that map and rebuilds the table; Remove deletes the
 * selected key after a confirmation. The map reaches the store only when performOk serializes it
 * through LatencyPrefBuilder, while performDefaults replaces it with the parsed default string.
 */
package com.soltator.monterey.management.swt.prefs;

import com.soltator.monterey.comms.simlatency.LatencyPreference;
import com.soltator.monterey.comms.simlatency.LatencyPreference.LatencyPrefBuilder;
import com.soltator.monterey.comms.simlatency.LatencyPreference.LocationPair;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.utils.eclipse.swt.ControlHelpers;
import com.soltator.utils.eclipse.swt.EasyTableColumn;
import com.soltator.utils.eclipse.swt.EasyTableManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CdmLatencyPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The shared model that the buttons and the dialog edit. It is replaced wholesale on load and
     * on defaults, so row order from then on is the iteration order of the map that
     * parseLatencyString returns.
     */
    private Map<LocationPair,Integer> latencies = new LinkedHashMap<LocationPair,Integer>();
    
    /**
     * Rows are the map's own Entry objects, added in entrySet order, so a table selection index is
     * also an index into getData().
     */
    private EasyTableManager<Entry<LocationPair, Integer>> tableManager = new EasyTableManager<Entry<LocationPair,Integer>>();
    
    private Table table;
    
    public CdmLatencyPreferencePage() {
        // The same store is read in createContents and performDefaults and written in performOk.
        setPreferenceStore(ManagementConsoleActivator.getDefault().getPreferenceStore());
    }
    
	@Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Two columns: the table on the left, a stack of buttons on the right.
        container.setLayout(new GridLayout(2, false));

        // No column is modifiable, so values change only through the dialog.
        tableManager.addColumn(new EasyTableColumn<Entry<LocationPair,Integer>>("From", 120) {
            public boolean isModifiable() { return false; }
            @Override public String getColumnDisplayTextFromRowData(Map.Entry<LocationPair, Integer> rowData) {
                return rowData.getKey().from;
            }
        });
        tableManager.addColumn(new EasyTableColumn<Entry<LocationPair,Integer>>("To", 120) {
            public boolean isModifiable() { return false; }
            @Override public String getColumnDisplayTextFromRowData(Map.Entry<LocationPair, Integer> rowData) {
                return rowData.getKey().to;
            }
        });
        tableManager.addColumn(new EasyTableColumn<Entry<LocationPair,Integer>>("Latency (ms)", 80) {
            public boolean isModifiable() { return false; }
            @Override public String getColumnDisplayTextFromRowData(Map.Entry<LocationPair, Integer> rowData) {
                return String.valueOf(rowData.getValue());
            }
        });

        // The rows are put into the manager before createTable builds the widget from them.
        String latenciesString = getPreferenceStore().getString("cdm.prefs.latency");
        this.latencies = LatencyPreference.parseLatencyString(latenciesString);
        updateTable();
	    
        // SWT.SINGLE allows at most one selected row, which matches the use of getSelectionIndex
        // in the handlers.
        table = tableManager.createTable(container, SWT.SINGLE | SWT.BORDER);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite buttonPanel = new Composite(container, SWT.NULL);
        buttonPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        buttonPanel.setLayout(new FillLayout(SWT.VERTICAL));
        
        final Button addButton = new Button(buttonPanel, SWT.NONE);
        final Button editButton = new Button(buttonPanel, SWT.NONE);
        final Button removeButton = new Button(buttonPanel, SWT.NONE);
        
        addButton.setText("Add...");
        editButton.setText("Edit...");
        removeButton.setText("Remove");
       
		// Add listeners
		table.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// Only Edit and Remove follow the selection; Add stays enabled at all times.
				enableButtons(table, editButton, removeButton);
			}
		});

		addButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				addClicked(table);
			}
		});
		
        editButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				editClicked(table);
			}
		});
        
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				removeClicked(table);
			}
		});

		// At creation nothing is selected, so Edit and Remove start disabled.
		enableButtons(table, editButton, removeButton);
		
		return container;
    }
	
	/**
	 * Rebuilds every row from the map. It is called after each change to latencies so the table
	 * and the map keep the same order.
	 */
	private void updateTable() {
		tableManager.clearData();
		for (Entry<LocationPair,Integer> entry : latencies.entrySet()) {
			tableManager.addDataRow(entry);
		}
	}
	
	private void enableButtons(Table table, Button... buttons) {
		// A single rule for all the buttons passed in: they are enabled only while at least one
		// row is selected.
		boolean enabled = (table.getSelectionCount() > 0);
		for (Button button : buttons) {
			button.setEnabled(enabled);
		}
	}
	
	private void addClicked(Table table) {
		// No locations and a latency of -1 mark a new entry, so both combos stay enabled and the
		// text starts empty; the dialog's okPressed updates the map and table itself.
		EditorDialog dialog = new EditorDialog(getShell(), "Simulated Latency");
		dialog.open();
	}
	
	private void editClicked(Table table) {
		int selectedRow = table.getSelectionIndex();
		List<Entry<LocationPair, Integer>> entries = tableManager.getData();
		
		// getSelectionIndex returns -1 with no selection, so the range check also covers the empty
		// case.
		if (selectedRow >= 0 && selectedRow < entries.size()) {
			Entry<LocationPair,Integer> entry = entries.get(selectedRow);
	        // Passing the stored pair fixes the two combos to those locations, so only the latency
	        // can change.
	        EditorDialog dialog = new EditorDialog(getShell(), "Simulated Latency", entry.getKey(), entry.getValue().intValue());
	        dialog.open();
		}
	}
	
	private void removeClicked(Table table) {
		int selectedRow = table.getSelectionIndex();
		if (selectedRow < 0 || selectedRow >= tableManager.getData().size()) return;
		
		// openQuestion returns true only for the Yes answer; with a null parent the dialog is not
		// tied to this page's shell.
		boolean proceed = MessageDialog.openQuestion(null, "Remove Entry", "Do you really want to remove the selected latency entry?");
		if (!proceed) return;
		
		Entry<LocationPair,Integer> entry = tableManager.getData().get(selectedRow);
		// Removing by key and rebuilding renumbers the remaining rows.
		latencies.remove(entry.getKey());
		updateTable();
	}

	@Override
	public boolean performOk() {
		// Every map entry is appended in map order and the resulting string replaces the stored
		// value. Returning true lets the preference dialog close.
		super.performOk();
		LatencyPrefBuilder lb = new LatencyPrefBuilder();
		for (Entry<LocationPair,Integer> entry : latencies.entrySet()) {
			lb.append(entry.getKey(), entry.getValue());
		}
	    getPreferenceStore().setValue("cdm.prefs.latency", lb.toString());
		return true;
	}
	
	@Override
	protected void performDefaults() {
		super.performDefaults();
		
		// Only the in-memory map is reset here; the stored value changes only if OK is pressed
		// afterwards.
		String latenciesString = getPreferenceStore().getDefaultString("cdm.prefs.latency");
		this.latencies = LatencyPreference.parseLatencyString(latenciesString);
		
		updateTable();
	}

    @Override
    public void init(IWorkbench workbench) {
    }

    private LegacyDmn1NetworkInfo getNetworkInfo() {
        ControlClientSession session = ManagementConsoleGui.getInstance().getSession();
        // Returns null when no control session exists, which leaves the dialog's location combos
        // empty.
        LegacyDmn1NetworkInfo networkInfo = (session != null ? (LegacyDmn1NetworkInfo) session.getNetworkInfo() : null);
        return networkInfo;
    }

    /**
     * Dialog for editing an existing (or creating a new) simulated latency entry.
     */
    private class EditorDialog extends Dialog {
        private final String title;
        /**
         * A null location and a latency of -1 are what createDialogArea uses to tell a new entry
         * from an edit.
         */
        private String fromLocation;
        private String toLocation;
        private int latency = -1;
        private Combo fromCombo;
        private Combo toCombo;
        private Text latencyText;

        protected EditorDialog(Shell parentShell, String title) {
            super(parentShell);
            this.title = title;
        }
        
        protected EditorDialog(Shell parentShell, String title, LocationPair locations, int latency) {
            super(parentShell);
            this.title = title;
            this.fromLocation = locations.from;
            this.toLocation = locations.to;
            this.latency = latency;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(title);
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            final Composite container = new Composite(parent, SWT.NONE);
            // Four columns: "Between", combo, "and", combo on the first row, then "The latency
            // is", text, "ms" on the next.
            GridLayout gl = new GridLayout(4, false);
            gl.marginHeight = 10;
            gl.marginWidth = 10;
            container.setLayout(gl);
            container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            // get combo items (names of locations)
            SortedSet<String> allItems = new TreeSet<String>();
            // A TreeSet sorts the display names and drops duplicates. With no session the list is
            // empty, so a new entry can never pass validation.
            LegacyDmn1NetworkInfo networkInfo = getNetworkInfo();
            if (networkInfo != null) {
                for(MontereyActiveLocation location : networkInfo.getActiveLocations()) {
                    MontereyLocation l = location.getLocation();
                    allItems.add(l.getDisplayName());
                }
            }
            String[] itemsArray = allItems.toArray(new String[0]);

            Label l1 = new Label(container, SWT.NONE); l1.setText("Between");
            fromCombo = new Combo(container, SWT.READ_ONLY);
            fromCombo.setItems(itemsArray);
            fromCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label l2 = new Label(container, SWT.NONE); l2.setText("and");
            toCombo = new Combo(container, SWT.READ_ONLY);
            toCombo.setItems(itemsArray);
            toCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label l3 = new Label(container, SWT.NONE); l3.setText("The latency is");
            latencyText = new Text(container, SWT.BORDER);
            latencyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label l4 = new Label(container, SWT.NONE); l4.setText("ms");
            
            // JFace creates the button bar after the dialog area, so validate finds no OK button
            // until then. This listener runs validate once, on first paint, and then removes
            // itself.
            container.addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    validate();
                    container.removePaintListener(this);
                }
            });

            SelectionListener validator = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    validate();
                }
            };
            fromCombo.addSelectionListener(validator);
            toCombo.addSelectionListener(validator);
            
            latencyText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    validate();
                }
            });

            // A disabled combo is the sign of an edit, and both validate and okPressed rely on it.
            if (fromLocation != null) {
                ControlHelpers.setComboSelection(fromCombo, fromLocation);
                fromCombo.setEnabled(false);
            }
            if (toLocation != null) {
                ControlHelpers.setComboSelection(toCombo, toLocation);
                toCombo.setEnabled(false);
            }
            // Setting the text fires the modify listener, but validate returns early here because
            // the OK button does not exist yet.
            if (latency >= 0) {
                latencyText.setText(String.valueOf(latency));
            }
            
            return container;
        }

        /**
         * Disables OK first and re-enables it only when every check passes, so any failed check
         * simply returns. Text such as "" or "12.5" fails to parse, while any int, "-5" included,
         * passes.
         */
        private void validate() {
            Button okButton = getButton(IDialogConstants.OK_ID);
            if (okButton == null) return;

            okButton.setEnabled(false);

            try {
                Integer.parseInt(latencyText.getText());
            } catch (NumberFormatException e) {
                return;
            }

            // For a new pair, both combos need a selection, the two names must differ, and neither
            // direction may already be present. For example, with A→B stored, both A→B and B→A
            // keep OK disabled.
            if (fromCombo.isEnabled()) {
                // The locations can only be changed for new entries
                if (fromCombo.getSelectionIndex() < 0 || toCombo.getSelectionIndex() < 0) return;
                String fromLocation = fromCombo.getItem(fromCombo.getSelectionIndex());
                String toLocation = toCombo.getItem(toCombo.getSelectionIndex());
                if (fromLocation.equals(toLocation)) return;
                if (CdmLatencyPreferencePage.this.latencies.containsKey(new LocationPair(fromLocation, toLocation))) return;
                if (CdmLatencyPreferencePage.this.latencies.containsKey(new LocationPair(toLocation, fromLocation))) return;
            }
            
            okButton.setEnabled(true);
        }

        @Override
        protected void okPressed() {
            // Only reachable with OK enabled, so the text parses and, for a new entry, both combos
            // have a selection. An edit keeps the locations it was opened with.
            String fromLocation = fromCombo.isEnabled() ? fromCombo.getItem(fromCombo.getSelectionIndex()) : this.fromLocation;
            String toLocation = toCombo.isEnabled() ? toCombo.getItem(toCombo.getSelectionIndex()) : this.toLocation;
            // This cannot throw because OK is enabled only after the same parse succeeded in
            // validate.
            int latency = Integer.parseInt(latencyText.getText());
            
            // For an edit the key already exists, so put overwrites the value and keeps the
            // entry's position in a LinkedHashMap. The following remove drops any reverse entry,
            // so an edited A→B leaves no B→A behind.
            CdmLatencyPreferencePage.this.latencies.put(new LocationPair(fromLocation, toLocation), latency);
        
            // Make sure only one entry per from,to pair
            CdmLatencyPreferencePage.this.latencies.remove(new LocationPair(toLocation, fromLocation));
            
            updateTable();
            // The map and table are already updated before the dialog closes with the OK return
            // code.
            super.okPressed();
        }
    }
}
