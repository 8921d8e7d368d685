/*
 * Builds a dialog where the user picks pairs of node count and location, then provisions those
 * nodes in a background job. The constructor finds which locations have spare capacity and keeps
 * them in a shared pool. Each row claims one location from that pool, and locationChanged moves
 * locations in and out of it and refreshes every row, so no combo offers a location another row
 * holds. On OK, the counts are read from the widgets and handed to a Job that starts every request
 * before waiting on any.
 */
package com.soltator.monterey.management.swt.nodes;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationTreeAdapter;
import com.soltator.monterey.management.swt.EclipseProgressMonitorAdaptor;
import com.soltator.monterey.network.control.basic.LocationCapacityHelper;
import com.soltator.monterey.network.control.basic.MenuActionUtils;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Shows a dialog which prompts the user for a custom provisioning action. 
 */
public class ProvisionCustomDialog extends Dialog {

    public static final Logger LOG = LoggingUtils.getLoggerForClass();

    private final MontereyActiveLocationTreeAdapter locationTree;
    private final Collection<MontereyActiveLocation> locations;
    private final Dmn1ProvisionerInternalAsync provisioner;
    /**
     * Keyed by display name so a combo's text can be mapped back to its location; two locations
     * with the same name leave only the later one here.
     */
    private final Map<String, MontereyActiveLocation> locationsByName = new HashMap<String, MontereyActiveLocation>();
    /**
     * Rows in the order they were added; okPressed and locationChanged walk this list.
     */
    private final List<LocationEntry> entries = new LinkedList<LocationEntry>();
    /**
     * Pool of locations with spare capacity that no row has claimed yet; a row given no location
     * takes get(0) of it.
     */
    private final List<MontereyActiveLocation> availableLocations = new LinkedList<MontereyActiveLocation>();
    private final Collection<MontereyActiveLocation> defaultLocations;
    
    private Composite entryContainer;
    private Button addButton;
    
    public ProvisionCustomDialog(Shell parentShell, MontereyActiveLocationTreeAdapter locationTree, Collection<MontereyActiveLocation> locations, Collection<MontereyActiveLocation> defaultLocations, Dmn1ProvisionerInternalAsync provisioner) {

        super(parentShell);
        this.locationTree = locationTree;
        this.locations = locations;
        this.provisioner = provisioner;
        this.defaultLocations = defaultLocations;
        
        for(MontereyActiveLocation location: locations){
            String name = location.getLocation().getDisplayName();
            locationsByName.put(name, location);
        }
        
        // Default locations go first so they lead the pool; each is kept only while its spare
        // capacity is above zero.
        if(!defaultLocations.isEmpty()){
            for(MontereyActiveLocation defaultLocation: defaultLocations){
                int spareCapacity = LocationCapacityHelper.getSpareCapacityAtLocation(locationTree, defaultLocation);
                if(spareCapacity > 0){
                    availableLocations.add(defaultLocation);
                }
            }
        }
        // Remaining locations are appended after the defaults, skipping any default so no location
        // enters the pool twice.
        for(MontereyActiveLocation location: locations){
            int spareCapacity = LocationCapacityHelper.getSpareCapacityAtLocation(locationTree, location);
            if(spareCapacity > 0 && !defaultLocations.contains(location)){
                availableLocations.add(location);
            }
        }
    }

    /**
     * super.create builds the dialog area and then the button bar, so the OK button exists only
     * after it returns. OK stays disabled when no location had spare capacity, because then no row
     * container was built.
     */
    @Override
    public void create() {
        super.create();
        enableOkButton(entryContainer != null);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new RowLayout(SWT.VERTICAL));

        // With an empty pool no rows are possible, so a message replaces the row grid and
        // entryContainer stays null.
        if(availableLocations.isEmpty()){

            Composite c = new Composite(container, SWT.NONE);
            FillLayout fl = new FillLayout();
            fl.marginHeight = 8;
            fl.marginWidth = 8;
            c.setLayout(fl);
            Label label = new Label(c, SWT.NONE);
            label.setText("No locations with spare capacity are available.");

        } else {
            entryContainer = new Composite(container, SWT.NONE);
            // Four columns match the four widgets each LocationEntry adds: spinner, label, combo
            // and remove button.
            GridLayout gl = new GridLayout(4, false);
            gl.horizontalSpacing = 4;
            gl.marginWidth = 4;
            entryContainer.setLayout(gl);
        }
        
        addButton = new Button(container, SWT.NONE);
        addButton.setText("Add Another Location");
        addButton.setEnabled(!availableLocations.isEmpty());
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                addEntry(true, null);
            }
        });
        
        // One row per default location when defaults exist, otherwise a single row seeded from the
        // first pooled location. These first rows skip the relayout because the shell has not been
        // sized yet.
        if( !availableLocations.isEmpty()){
            if(!defaultLocations.isEmpty()){
                for(MontereyActiveLocation location: defaultLocations){
                    addEntry(false, location);
                }
                return parent;
            }
            addEntry(false, null);
        }
        return parent;
    }
    
    /**
     * The row is added to entries before locationChanged, so the refresh pass also reaches it and
     * counts it when enabling remove buttons.
     */
    private void addEntry(boolean relayout, MontereyActiveLocation location){
        LocationEntry entry = new LocationEntry(entryContainer, location);
        entries.add(entry);
        locationChanged(entry, null, entry.selectedLocation);
        // Only rows added from the button need the shell laid out and packed again for the new row
        // to show.
        if(relayout){
            getShell().layout(true, true);
            getShell().pack();
        }
    }
    
    /**
     * The row leaves entries before locationChanged, so the refresh pass never touches its
     * disposed widgets; its location then returns to the pool.
     */
    private void removeEntry(LocationEntry entry){
        entries.remove(entry);
        entry.dispose();
        locationChanged(entry, entry.selectedLocation, null);
        getShell().layout(true, true);
        getShell().pack();
    }

    @Override protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Provision Nodes");
    }

    private void enableOkButton(boolean enabled){
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    }
    
    /**
     * Counts are read from the spinners here on the UI thread, before super.okPressed closes the
     * dialog. If two rows held the same location, the later row's count replaces the earlier one
     * in the map.
     */
    @Override protected void okPressed() {
        
        final Map<MontereyActiveLocation, Integer> provisioningData = new HashMap<MontereyActiveLocation, Integer>();
        for(LocationEntry entry: entries){
            int numNodes = Integer.parseInt(entry.spinner.getText());
            MontereyActiveLocation location = entry.selectedLocation;
            provisioningData.put(location, numNodes);
        }
        Job job = new Job("Custom Provisioning Action") {
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
                    // One unit of work per row, ticked once for each finished future below.
                    progressMonitor.beginTask("Custom Provisioning Action", entries.size());
                    List<DmnFuture<Collection<NodeId>>> futures = new ArrayList<DmnFuture<Collection<NodeId>>>(entries.size());
                    // Every createNodesAt request is issued before any is waited on, so the
                    // locations are provisioned side by side rather than one after another.
                    for(Map.Entry<MontereyActiveLocation, Integer> nodesForLocation : provisioningData.entrySet()){
                        futures.add(provisioner.createNodesAt(nodesForLocation.getValue(), nodesForLocation.getKey(), new PropertiesContext()));
                    }

                    for (DmnFuture<Collection<NodeId>> future : futures){
                        MenuActionUtils.waitForSuccessOrCancelled(future, progressMonitor);
                        progressMonitor.worked(1);
                    }

                    // A cancelled monitor gives CANCEL_STATUS even when all futures succeeded.
                    return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;

                } catch (Exception e) {
                    // A failure is logged and turned into an ERROR status, so the job reports it
                    // instead of throwing.
                    LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                    return new Status(IStatus.ERROR, "com.soltator.monterey.management", "Failed to provision the requested nodes: "+ExceptionUtils.unwrapThrowable(e), e);
                }
            }
        };
        // Marks it as a user job and schedules it; the dialog closes right after without waiting
        // for provisioning.
        job.setUser(true);
        job.schedule();
        super.okPressed();
    }
    
    /**
     * Returns the old location to the end of the pool and removes the new one, then refreshes
     * every row so each combo lists its own choice plus whatever is unclaimed. For example, with
     * rows on A and B and C unclaimed, switching the first row to C puts A back, and the second
     * row's combo then offers A instead of C.
     */
    private void locationChanged(LocationEntry panel, MontereyActiveLocation oldLocation, MontereyActiveLocation newLocation){
        if(oldLocation != null){
            availableLocations.add(oldLocation);
        }
        if(newLocation != null){
            availableLocations.remove(newLocation);
        }
        for(LocationEntry entry: entries){
            entry.refresh();
        }
        // Adding is possible only while some location is unclaimed.
        addButton.setEnabled(!availableLocations.isEmpty());
    }

    /**
     * One row of the grid, with selectedLocation as the location the row has claimed from the
     * pool.
     */
    private class LocationEntry {
        MontereyActiveLocation selectedLocation;
        Spinner spinner;
        Label label;
        Combo combo;
        Button removeButton;
        
        public LocationEntry(Composite parent, MontereyActiveLocation location) {

            spinner = new Spinner(parent, SWT.NONE);
            // The starting count of 5 is clamped by refresh to the location's spare capacity.
            spinner.setSelection(5);
            spinner.setMinimum(1);

            label = new Label(parent, SWT.NONE);
            label.setText("node(s) in");

            combo = new Combo(parent, SWT.READ_ONLY);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
            
            removeButton = new Button(parent, SWT.NONE);
            removeButton.setText("Remove");

            combo.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    MontereyActiveLocation oldLocation = selectedLocation;
                    // The read-only combo holds only display names, so the name is mapped back
                    // through locationsByName.
                    MontereyActiveLocation newLocation = locationsByName.get(combo.getText());
                    selectedLocation = newLocation;
                    locationChanged(LocationEntry.this, oldLocation, newLocation);
                }
            });
            
            removeButton.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    removeEntry(LocationEntry.this);
                }
            });

            // With no given location the row takes the first pooled one; the caller's
            // locationChanged then removes it from the pool. This refresh runs before the row is
            // in entries, so its remove button state is set again by that later pass.
            selectedLocation = (location != null) ? location : availableLocations.get(0);            
            refresh();
        }
        
        /**
         * The label is always disposed; the other widgets only when the row has a location.
         */
        public void dispose(){
            label.dispose();
            if(selectedLocation != null){
                spinner.dispose();
                combo.dispose();
                removeButton.dispose();
            }
        }
        
        public void refresh(){

            int spareCapacityAtLocation = LocationCapacityHelper.getSpareCapacityAtLocation(locationTree, selectedLocation);
            // The upper bound is the spare capacity at this entry's own location. It is recomputed
            // on every refresh, so it follows a change in the combo. Bounds and selection are set
            // together, so a capacity not above the minimum still caps the count.
            int maxNodes = Math.max(0, spareCapacityAtLocation);
            // The minimum is 1 unless there is no spare capacity. For example, spare 3 with
            // selection 5 gives bounds 1 to 3 and selection 3; spare 0 gives bounds 0 to 0 with
            // selection 0.
            int minNodes = Math.min(1, maxNodes);
            spinner.setValues(Math.max(minNodes, Math.min(spinner.getSelection(), maxNodes)), minNodes, maxNodes, spinner.getDigits(), spinner.getIncrement(), spinner.getPageIncrement());

            // Room for the pool plus this row's own location.
            List<String> items = new ArrayList<String>(availableLocations.size()+1);
            int selectedIndex = -1;
            // Items follow the order of the full location list, not the pool, so combos keep a
            // stable order as locations are claimed and freed.
            for (MontereyActiveLocation location : locations) {
                // The row's own location is listed even though it is out of the pool, and its
                // index becomes the selection. If it is not among locations, selectedIndex stays
                // -1.
                if(selectedLocation != null && selectedLocation.equals(location)){
                    selectedIndex = items.size();
                    items.add(location.getLocation().getDisplayName());
                } else if(availableLocations.contains(location)){
                    items.add(location.getLocation().getDisplayName());
                }
            }
            combo.setItems(items.toArray(new String[0]));
            combo.select(selectedIndex);
            // A row can be removed only while another remains, so the remove buttons never take
            // the dialog down to zero rows.
            removeButton.setEnabled(entries.size() > 1);
        }
    }
}
