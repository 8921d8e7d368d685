/*
 * Builds a pop-up menu for a control that lists segments, with actions to move the selected
 * segments to other locations or mediator nodes and to recolour them. Subclasses report the
 * selection through the compute hooks, which fill three shared sets: active segments, inactive
 * segments, and the locations of the active ones. Each time the menu is shown, recomputeAndAdjust
 * refreshes those sets, relabels and enables items, and rebuilds the location and node submenus.
 * Colour actions call SegmentCommands directly in the SWT listener, while move actions copy the
 * selection and run as Eclipse background jobs.
 */
package com.soltator.monterey.management.swt.segments;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.EclipseProgressMonitorAdaptor;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.NodeNameComparator;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.swt.SortableTable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

/**
 * Subclasses must supply the three compute hooks, or override recomputeAll so that the hooks are
 * never called, as the table subclass below does.
 */
public abstract class SegmentMenuMaker {

    protected static final Logger LOG = Loggers.getLogger(SegmentMenuMaker.class);

    /**
     * Every colour and move action goes through these commands; tool is taken from them and is
     * used for node lookups and for the network session.
     */
    private final SegmentCommands cmds;
    private final Control control;
    protected final ManagementConsoleGui tool;

    /**
     * These item references are kept so that recomputeAndAdjust can relabel and enable or disable
     * them each time the menu opens; the references that are never assigned here stay null and are
     * null-checked before use.
     */
    private MenuItem mi_move;
    private MenuItem mi_move_sameGeoOptimal;
    private MenuItem mi_move_geoOptimal;
    private MenuItem mi_move_specific;
    private MenuItem mi_colour;
    private MenuItem mi_saveDefaults;
    private MenuItem mi_delete;
    private MenuItem mi_delSel;
    /**
     * These two submenus start empty and are cleared and refilled on every show, so their items
     * always reflect the current nodes and locations.
     */
    private Menu m_move_geo;
    private Menu m_move_specific;
    private MenuItem mi_addSavedDefaults;
    private MenuItem mi_delSaved;

    /**
     * Insertion-ordered sets keep segments in the order the selection reported them, and that
     * order sets the index i used by the hue and rainbow actions; the sets are cleared and
     * refilled in place, so listeners always read the latest selection.
     */
    final Set<MontereyActiveLocation> selectedLocations = new LinkedHashSet<MontereyActiveLocation>();
    final Set<SegmentRecord> selectedActiveSegments = new LinkedHashSet<SegmentRecord>();
    final Set<SegmentRecord> selectedInactiveSegments = new LinkedHashSet<SegmentRecord>();

    /**
     * Only stores collaborators; the menu itself is not built until newMenu is called, so subclass
     * fields set after super() are ready by then.
     */
    public SegmentMenuMaker(final ViewPart view, SegmentCommands cmds, Control control) {
        this.cmds = cmds;
        this.tool = cmds.getTool();
        this.control = control;
    }

    /**
     * Active segments must be refreshed first, because the locations are derived from the freshly
     * filled active set.
     */
    protected void recomputeAll() {
        recomputeSelectedActiveSegments();
        recomputeSelectedInactiveSegments();
        recomputeSelectedLocations(selectedActiveSegments);
    }

    protected abstract Set<MontereyActiveLocation> computeSelectedLocations(Set<SegmentRecord> activeSegments);

    protected abstract Set<SegmentRecord> computeSelectedActiveSegments();

    protected abstract Set<SegmentRecord> computeSelectedInactiveSegments();

    /**
     * A null result from the hook is treated as an empty selection; the field set is cleared
     * rather than replaced, so code holding a reference to it sees the new contents.
     */
    protected void recomputeSelectedActiveSegments() {
        Set<SegmentRecord> newActive = computeSelectedActiveSegments();
        selectedActiveSegments.clear();
        if (newActive != null) {
            selectedActiveSegments.addAll(newActive);
        }
    }

    /**
     * Same pattern as for active segments: null means none selected, and the existing set instance
     * is reused.
     */
    protected void recomputeSelectedInactiveSegments() {
        Set<SegmentRecord> newInactive = computeSelectedInactiveSegments();
        selectedInactiveSegments.clear();
        if (newInactive != null) {
            selectedInactiveSegments.addAll(newInactive);
        }
    }

    /**
     * The parameter shadows the field of the same name; callers pass the already refreshed active
     * set.
     */
    protected void recomputeSelectedLocations(Set<SegmentRecord> selectedActiveSegments) {
        Set<MontereyActiveLocation> newLocs = computeSelectedLocations(selectedActiveSegments);
        selectedLocations.clear();
        if (newLocs != null) {
            selectedLocations.addAll(newLocs);
        }
    }

    /**
     * Items are created once, but their labels and enabled states are only correct after the first
     * menuShown, which recomputes from the current selection before the user sees the menu.
     */
    public Menu newMenu() {
        Menu menu = new Menu(control);

        addMoveItem(menu);
        new MenuItem(menu, SWT.SEPARATOR);
        addSetColourItem(menu);
        addAtEnd(menu);

        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuHidden(MenuEvent e) {
            }

            @Override
            public void menuShown(MenuEvent e) {
                recomputeAndAdjust();
            }
        });
        // Installing the menu on the control makes it the control's pop-up menu, so no separate
        // mouse handling is needed.
        control.setMenu(menu);
        return menu;
    }

    /**
     * Subclass hook for extra items placed after the colour entry; the base menu adds nothing
     * here.
     */
    protected void addAtEnd(Menu menu) {
        // place-holder
    }

    /**
     * Builds three colour submenus: One Colour applies the same colour to every selected segment,
     * One Hue gives each a different shade of one hue, and Other gives every segment its own
     * colour.
     */
    protected void addSetColourItem(Menu menu) {
        mi_colour = new MenuItem(menu, SWT.CASCADE);
        mi_colour.setText("Set &Colour");

        Menu mColour = new Menu(mi_move);
        mi_colour.setMenu(mColour);
        {
            MenuItem miOneColourSelect = new MenuItem(mColour, SWT.CASCADE);
            miOneColourSelect.setText("One &Colour");
            Menu mOneColour = new Menu(mi_colour);
            miOneColourSelect.setMenu(mOneColour);

            {
                // One item per entry of CloudsoftColor.COLOURS, shown in that map's iteration
                // order, with a listener bound to that colour.
                for (String colour : CloudsoftColor.COLOURS.keySet()) {
                    addSpecificColourMenuItem(mOneColour, colour,
                            oneColorSelectionListener(CloudsoftColor.COLOURS.get(colour)));
                }

                new MenuItem(mOneColour, SWT.SEPARATOR);
                MenuItem miColourSelect = new MenuItem(mOneColour, SWT.CASCADE);
                miColourSelect.setText("From Palette...");
                miColourSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // With nothing selected, the dialog is not even opened.
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        SharedColourSelectionDialog dlg = new SharedColourSelectionDialog();
                        // The chosen colour arrives through the callback; a null colour leaves
                        // every segment unchanged.
                        dlg.openColourCellDialog(control.getShell(),
                                new SharedColourSelectionDialog.ColourSelectionListener() {
                                    @Override
                                    public void onColourSelected(RGB colour) {
                                        if (colour != null) {
                                            for (SegmentRecord sr : selectedActiveSegments) {
                                                cmds.setSegmentColour(sr, colour);
                                            }
                                            for (SegmentRecord sr : selectedInactiveSegments) {
                                                cmds.setSegmentColour(sr, colour);
                                            }
                                        }
                                    }
                                });
                    }
                });
                // A single random colour is drawn and applied to all selected segments, so they
                // end up matching.
                MenuItem miRandomOneColourSelect = new MenuItem(mOneColour, SWT.CASCADE);
                miRandomOneColourSelect.setText("At Random");
                miRandomOneColourSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        Random r = new Random();
                        // nextInt(256) gives each channel a value from 0 to 255 inclusive.
                        RGB rgb = new RGB(r.nextInt(256), r.nextInt(256), r.nextInt(256));
                        for (SegmentRecord sr : selectedActiveSegments) {
                            cmds.setSegmentColour(sr, rgb);
                        }
                        for (SegmentRecord sr : selectedInactiveSegments) {
                            cmds.setSegmentColour(sr, rgb);
                        }
                    }
                });
            }
            MenuItem miOneHueSelect = new MenuItem(mColour, SWT.CASCADE);
            miOneHueSelect.setText("One &Hue");
            Menu mOneHue = new Menu(mi_colour);
            miOneHueSelect.setMenu(mOneHue);

            {
                for (String colour : CloudsoftColor.COLOURS.keySet()) {
                    // Black and White are left out of the hue list; every other named colour gets
                    // an item.
                    if (!colour.equalsIgnoreCase("Black") && !colour.equalsIgnoreCase("White")) {
                        addSpecificColourMenuItem(mOneHue, colour,
                                oneHueSelectionListener(CloudsoftColor.COLOURS.get(colour)));
                    }
                }

                new MenuItem(mOneHue, SWT.SEPARATOR);
                MenuItem miHueSelect = new MenuItem(mOneHue, SWT.CASCADE);
                miHueSelect.setText("From &Palette...");
                miHueSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        SharedColourSelectionDialog dlg = new SharedColourSelectionDialog();
                        dlg.openColourCellDialog(control.getShell(),
                                new SharedColourSelectionDialog.ColourSelectionListener() {
                                    @Override
                                    public void onColourSelected(RGB colour) {
                                        if (colour != null) {
                                            // RGB.getHSB returns hue in degrees from 0 to 360, so
                                            // dividing by 360 brings it into the 0 to 1 range used
                                            // for the hue passed to CloudsoftColor.hsb.
                                            float[] hsb = colour.getHSB();
                                            hsb[0] = hsb[0] / 360f;
                                            int i = 0;
                                            int n = selectedActiveSegments.size() + selectedInactiveSegments.size();
                                            // If the chosen colour has saturation above 0.01, the
                                            // shades vary saturation and brightness; for near-grey
                                            // colours the saturation is kept and only brightness
                                            // varies.
                                            boolean modifyS = hsb[1] > 0.01;
                                            for (SegmentRecord sr : selectedActiveSegments) {
                                                i = setColor(hsb, i, n, modifyS, sr);
                                            }
                                            for (SegmentRecord sr : selectedInactiveSegments) {
                                                i = setColor(hsb, i, n, modifyS, sr);
                                            }
                                        }
                                    }

                                    // For n = 4 with modifyS, i = 0..3 gives saturation 0.625,
                                    // 0.75, 0.875, 1.0 and brightness 0.75, 0.5, 0.75, 1.0 from
                                    // the cosine term; without modifyS, brightness runs 0.625,
                                    // 0.75, 0.875, 1.0 at the original saturation.
                                    protected int setColor(float[] hsb, int i, int n, boolean modifyS, SegmentRecord sr) {
                                        cmds.setSegmentColour(
                                                sr,
                                                modifyS ? CloudsoftColor.hsb(hsb[0], (float) (0.5 + 0.5 * (i + 1) / n),
                                                        (float) (0.75 + 0.25 * Math.cos(Math.PI * 2 * (i + 1) / n))) :
                                                          CloudsoftColor.hsb(hsb[0], hsb[1],
                                                                  (float) (0.5 + 0.5 * (i + 1) / n)));
                                        // Returning the next index lets the caller thread i
                                        // through both loops, so active and inactive segments
                                        // share one sequence of shades.
                                        i++;
                                        return i;
                                    }
                                });
                    }
                });
                MenuItem miRandomOneHueSelect = new MenuItem(mOneHue, SWT.CASCADE);
                miRandomOneHueSelect.setText("At &Random");
                miRandomOneHueSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        Random r = new Random();
                        // nextFloat gives a hue from 0 inclusive to 1 exclusive.
                        float hue = r.nextFloat();
                        int i = 0;
                        int n = selectedActiveSegments.size() + selectedInactiveSegments.size();
                        for (SegmentRecord sr : selectedActiveSegments) {
                            i = setColour(hue, i, n, sr);
                        }
                        for (SegmentRecord sr : selectedInactiveSegments) {
                            i = setColour(hue, i, n, sr);
                        }
                    }

                    // Always varies saturation and brightness by the same formulas as the modifyS
                    // branch above, with n being the total count of selected segments.
                    protected int setColour(float hue, int i, int n, SegmentRecord sr) {
                        cmds.setSegmentColour(
                                sr,
                                CloudsoftColor.hsb(hue, (float) (0.5 + 0.5 * (i + 1) / n),
                                        (float) (0.75 + 0.25 * Math.cos(Math.PI * 2 * (i + 1) / n))));
                        i++;
                        return i;
                    }
                });
            }
            MenuItem miOtherColourSelect = new MenuItem(mColour, SWT.CASCADE);
            miOtherColourSelect.setText("Other");
            Menu mOtherColour = new Menu(mi_colour);
            miOtherColourSelect.setMenu(mOtherColour);
            {
                MenuItem miRandomColourSelect = new MenuItem(mOtherColour, SWT.CASCADE);
                miRandomColourSelect.setText("&Random Colours");
                miRandomColourSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        // A fresh random RGB is drawn for each segment, so segments usually
                        // differ.
                        Random r = new Random();
                        for (SegmentRecord sr : selectedActiveSegments) {
                            cmds.setSegmentColour(sr, new RGB(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
                        }
                        for (SegmentRecord sr : selectedInactiveSegments) {
                            cmds.setSegmentColour(sr, new RGB(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
                        }
                    }
                });

                MenuItem miRainbowColourSelect = new MenuItem(mOtherColour, SWT.CASCADE);
                miRainbowColourSelect.setText("Rain&bow Colours");
                miRainbowColourSelect.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                            return;

                        // SWT's RGB(float, float, float) constructor takes hue in degrees plus
                        // saturation and brightness, so h walks around the colour wheel at full
                        // saturation and brightness.
                        float h = 0;
                        int t = selectedActiveSegments.size() + selectedInactiveSegments.size();
                        for (SegmentRecord sr : selectedActiveSegments) {
                            cmds.setSegmentColour(sr, new RGB(h, 1.0f, 1.0f));
                            // 360 / t is integer division: for t = 3 the hues are 0, 120 and 240,
                            // and for t = 7 the step is 51.
                            h += 360 / t;
                        }
                        for (SegmentRecord sr : selectedInactiveSegments) {
                            cmds.setSegmentColour(sr, new RGB(h, 1.0f, 1.0f));
                            h += 360 / t;
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the Move submenu with three entries; the location and specific-node submenus get
     * their items in recomputeAndAdjust.
     */
    protected void addMoveItem(Menu menu) {
        mi_move = new MenuItem(menu, SWT.CASCADE);
        mi_move.setText("&Move to");

        Menu mMove = new Menu(mi_move);
        mi_move.setMenu(mMove);
        {
            mi_move_sameGeoOptimal = new MenuItem(mMove, SWT.CASCADE);
            mi_move_sameGeoOptimal.setText("&Optimal in Same Location");
            mi_move_sameGeoOptimal.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The selection is copied at click time, since the shared set is cleared and
                    // refilled on the next menu show while this job may still be running on a
                    // worker thread.
                    final Set<SegmentRecord> segmentsToMove = new LinkedHashSet<SegmentRecord>(selectedActiveSegments);
                    final String jobTitle = "Move " + segmentsToMove + " to Optimal in Same Location";

                    Job job = new Job(jobTitle) {
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                            try {
                                // Wraps the Eclipse monitor in the type the control-tool progress
                                // API expects.
                                ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
                                progressMonitor.beginTask(jobTitle, segmentsToMove.size());
                                int i = 0;
                                for (SegmentRecord sr : segmentsToMove) {
                                    // Each segment is moved within the location of the node it
                                    // currently runs on; if that node is unknown, the segment is
                                    // skipped with a warning.
                                    NodeRecord n = tool.lookup(sr.getNode());
                                    if(n == null) {
                                        LOG.warning("No location known for segment "+sr+"; skipping move");
                                        continue;
                                    }
                                    if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO))
                                        DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL Moving " + sr
                                                + " to optimal in " + n.getMontereyLocation());
                                    // One move call per segment, because each segment may sit in a
                                    // different location.
                                    cmds.moveSegmentsOptimally(n.getMontereyActiveLocation(), sr);
                                    progressMonitor.worked(i++);
                                }
                                // Cancellation is checked only after the loop, so it changes the
                                // returned status but not how many segments were moved.
                                return (monitor.isCanceled()) ? Status.CANCEL_STATUS : Status.OK_STATUS;

                            } catch (Exception e) {
                                LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                                return new Status(IStatus.ERROR, "com.soltator.monterey.management",
                                        "Command failed", e);
                            }
                        }
                    };
                    // Marking the job as user-initiated lets Eclipse show its progress to the
                    // user; schedule returns at once and run executes later.
                    job.setUser(true);
                    job.schedule();
                }
            });
            // Items for each active location are added when the menu is shown.
            mi_move_geoOptimal = new MenuItem(mMove, SWT.CASCADE);
            mi_move_geoOptimal.setText("Optimal in &Location");
            m_move_geo = new Menu(mi_move_geoOptimal);
            mi_move_geoOptimal.setMenu(m_move_geo);

            mi_move_specific = new MenuItem(mMove, SWT.CASCADE);
            mi_move_specific.setText("&Specific");
            m_move_specific = new Menu(mi_move_specific);
            mi_move_specific.setMenu(m_move_specific);
        }
    }

    /**
     * Returns a listener that shades all selected segments from one named colour's hue, using the
     * same saturation and brightness formulas as the palette hue action.
     */
    protected SelectionListener oneHueSelectionListener(final CloudsoftColor colour) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                    return;

                float[] hsb = colour.getHSB();
                int i = 0;
                int n = selectedActiveSegments.size() + selectedInactiveSegments.size();
                // For example, with modifyS false and two segments, brightness is 0.75 for the
                // first and 1.0 for the second, while hue and saturation stay as in the named
                // colour.
                boolean modifyS = hsb[1] > 0.01;
                for (SegmentRecord sr : selectedActiveSegments) {
                    changeColour(hsb, i, n, modifyS, sr);
                    i++;
                }
                for (SegmentRecord sr : selectedInactiveSegments) {
                    changeColour(hsb, i, n, modifyS, sr);
                    i++;
                }
            }

            // Unlike the palette variant, the index is advanced by the caller after this call
            // instead of being returned.
            private void changeColour(float[] hsb, int i, int n, boolean modifyS, SegmentRecord sr) {
                cmds.setSegmentColour(
                        sr,
                        modifyS ? CloudsoftColor.hsb(hsb[0], (float) (0.5 + 0.5 * (i + 1) / n),
                                (float) (0.75 + 0.25 * Math.cos(Math.PI * 2 * (i + 1) / n))) :
                                  CloudsoftColor.hsb(hsb[0], hsb[1], (float) (0.5 + 0.5 * (i + 1) / n)));
            }
        };
    }

    /**
     * Adds a plain item labelled with the colour name that runs the given listener.
     */
    protected void addSpecificColourMenuItem(Menu mOneColour, String colourName, SelectionListener listener) {
        MenuItem miOneColourRed = new MenuItem(mOneColour, SWT.CASCADE);
        miOneColourRed.setText(colourName);
        miOneColourRed.addSelectionListener(listener);
    }

    /**
     * Returns a listener that sets the same named colour on every selected segment, active ones
     * first, then inactive.
     */
    protected SelectionListener oneColorSelectionListener(final CloudsoftColor colour) {
        return new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (selectedActiveSegments.isEmpty() && selectedInactiveSegments.isEmpty())
                    return;

                for (SegmentRecord sr : selectedActiveSegments) {
                    cmds.setSegmentColour(sr, colour);
                }
                for (SegmentRecord sr : selectedInactiveSegments) {
                    cmds.setSegmentColour(sr, colour);
                }
            }
        };
    }

    /**
     * Called each time the menu is shown: refreshes the selection sets, then relabels, enables and
     * rebuilds items to match it.
     */
    protected void recomputeAndAdjust() {
    	recomputeAll();

        if (mi_addSavedDefaults != null) {
            mi_addSavedDefaults.setEnabled(false);
        }
        if (mi_delSaved != null) {
            mi_delSaved.setEnabled(false);
        }
        Set<SegmentRecord> segs = selectedActiveSegments;
        Set<SegmentRecord> isegs = selectedInactiveSegments;
        // With no segment selected, the colour entry is disabled and its label reset to the
        // generic text.
        if (segs.isEmpty() && isegs.isEmpty()) {
            mi_colour.setText("Set &Colour");
            mi_colour.setEnabled(false);
            if (mi_saveDefaults != null) {
                mi_saveDefaults.setEnabled(false);
            }
        } else {
            mi_colour.setEnabled(true);
            if (mi_saveDefaults != null) {
                mi_saveDefaults.setEnabled(true);
            }
            // Exactly one segment gets its display name in the label; otherwise the label shows
            // the total, for example 2 active plus 1 inactive gives "3 Segments".
            if (segs.size() + isegs.size() == 1) {
        		Set<SegmentRecord> s = (segs.isEmpty()) ? isegs : segs;
                mi_colour.setText("Set &Colour of " + s.iterator().next().getDisplayName() + " to");
            } else {
                mi_colour.setText("Set &Colour of " + (segs.size() + isegs.size()) + " Segments to");
            }
        }
        // The delete entry is enabled only when inactive segments are selected; its child label
        // names one segment or the count.
        if (isegs.isEmpty()) {
            if (mi_delete != null)  {
	            mi_delete.setEnabled(false);        	
            }
        } else {
        	if (mi_delete != null)  {
	            if (isegs.size() == 1) {
	                mi_delSel.setText("&Delete this inactive segment");
	                mi_delete.setEnabled(true);
	            } else {
	                mi_delSel.setText("&Delete " + isegs.size() + " inactive segments");
	                mi_delete.setEnabled(true);
	            }
        	}
        }
        // Moving applies only to active segments, so inactive ones in the selection do not enable
        // these items.
        if (!segs.isEmpty()) {
            mi_move.setEnabled(true);
            if (segs.size() == 1) {
                mi_move.setText("&Move " + segs.iterator().next().getDisplayName() + " to");
            } else {
                mi_move.setText("&Move " + segs.size() + " Segments to");
            }

            // The label is plural unless every selected active segment sits in exactly one
            // location.
            if (selectedLocations.size() == 1) {
                mi_move_sameGeoOptimal.setText("&Optimal in Same Location");
            } else {
                mi_move_sameGeoOptimal.setText("&Optimal in Same Locations");
            }

            // Old location items are disposed before new ones are added, so repeated shows do not
            // pile up duplicates.
            clearMenuChildren(m_move_geo);
            for (final MontereyActiveLocation location : getActiveLocations()) {
                MenuItem miMoveTo = new MenuItem(m_move_geo, SWT.CHECK);
                miMoveTo.setText(location.getLocation().getDisplayName());
                // A location is ticked only when all selected active segments share exactly that
                // one location.
                miMoveTo.setSelection((selectedLocations.size() == 1)
                        && (LocationUtils.containsLocation(selectedLocations, location)));

                miMoveTo.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Copying the selection at click time keeps the job's segment list stable
                        // while later menu shows change the shared set.
                        final Set<SegmentRecord> segmentsToMove = new LinkedHashSet<SegmentRecord>(
                                selectedActiveSegments);
                        final String jobTitle = "Move " + segmentsToMove + " to Optimal in " + location;

                        Job job = new Job(jobTitle) {
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                try {
                                    ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
                                    progressMonitor.beginTask(jobTitle, 1);
                                    if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO))
                                        DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL " + jobTitle);
                                    // All segments move in a single call to the chosen location,
                                    // so progress is one unit of work.
                                    cmds.moveSegmentsOptimally(location,
                                            segmentsToMove.toArray(new SegmentRecord[0]));
                                    progressMonitor.worked(1);
                                    return (monitor.isCanceled()) ? Status.CANCEL_STATUS : Status.OK_STATUS;

                                } catch (Exception e) {
                                    LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                                    return new Status(IStatus.ERROR, "com.soltator.monterey.management",
                                            "Command failed", e);
                                }
                            }
                        };
                        job.setUser(true);
                        job.schedule();
                    }
                });
            }

            // Node items are rebuilt in the same way, from every node the tool knows.
            clearMenuChildren(m_move_specific);
            // Sorted by node name through NodeNameComparator; nodes it compares as equal are kept
            // only once.
            Set<NodeRecord> allNodes = new TreeSet<NodeRecord>(NodeNameComparator.INSTANCE);
            for (NodeRecord nr : tool.getAllNodes()) {
                allNodes.add(nr);
            }
            // The current node is ticked only if every selected active segment is on the same
            // node: nodes A and A tick A, while A and B tick nothing.
            boolean tickMediator = false;
            NodeId mediator = null;
            for (SegmentRecord s : selectedActiveSegments) {
                if (mediator == null) {
                    mediator = s.getNode();
                    tickMediator = true;
                } else if (!mediator.equals(s.getNode())) {
                    tickMediator = false;
                    break;
                }
            }

            for (final NodeRecord nr : allNodes) {
                // Only mediator nodes are offered as move targets.
                if (Dmn1NodeTypes.isMediator(nr)) {
                    MenuItem miMoveTo = new MenuItem(m_move_specific, SWT.CHECK);
                    miMoveTo.setText(nr.getName());
                    // A node's address is compared with the NodeId the segments report as their
                    // node.
                    if (tickMediator && nr.getAddress().equals(mediator)) {
                        miMoveTo.setSelection(true);
                    }

                    miMoveTo.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            final Set<SegmentRecord> segmentsToMove = new LinkedHashSet<SegmentRecord>(
                                    selectedActiveSegments);
                            final String jobTitle = "Move " + segmentsToMove + " to " + nr.getName();
                            Job job = new Job(jobTitle) {
                                @Override
                                protected IStatus run(IProgressMonitor monitor) {
                                    try {
                                        ControlClientSession.CdmProgressMonitor progressMonitor = new EclipseProgressMonitorAdaptor(monitor);
                                        progressMonitor.beginTask(jobTitle, 1);
                                        if (DmnLoggers.MANUAL_CHANGES.isLoggable(Level.INFO))
                                            DmnLoggers.MANUAL_CHANGES.log(Level.INFO, "MANUAL " + jobTitle);
                                        // Moves all copied segments onto this exact node, rather
                                        // than letting an optimal node be chosen within a
                                        // location.
                                        cmds.moveSegments(nr, segmentsToMove.toArray(new SegmentRecord[0]));
                                        progressMonitor.worked(1);
                                        return (monitor.isCanceled()) ? Status.CANCEL_STATUS : Status.OK_STATUS;

                                    } catch (Exception e) {
                                        LOG.log(Level.SEVERE, "gui command failed: " + e, e);
                                        return new Status(IStatus.ERROR, "com.soltator.monterey.management",
                                                "Command failed", e);
                                    }
                                }
                            };
                            job.setUser(true);
                            job.schedule();
                        }
                    });
                }
            }
        } else {
            // With no active segment selected, the Move entry is reset to its generic label and
            // disabled.
            mi_move.setText("&Move to");
            mi_move.setEnabled(false);
        }
    }

    /**
     * Disposes every item of the given menu, leaving it empty for refilling.
     */
    public static void clearMenuChildren(Menu menuParent) {
        for (MenuItem oldItem : menuParent.getItems()) {
            oldItem.dispose();
        }
    }

    /** for segments table */
    public static class SegmentMenuMakerFromTable extends SegmentMenuMaker {
        /**
         * The sortable table whose selected rows become the menu's selection; rows are mapped back
         * to their records through it.
         */
        protected SortableTable table;

        /**
         * Adds a Select All entry after the colour items; the new selection only reaches the
         * shared sets when the menu is next shown.
         */
        @Override
		protected void addAtEnd(Menu menu) {
            new MenuItem(menu, SWT.SEPARATOR);
            MenuItem miSelectAll = new MenuItem(menu, SWT.CASCADE);
            miSelectAll.setText("Select All");
            miSelectAll.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    table.getTable().selectAll();
                }
            });
        }
		
        /**
         * The menu is attached to the SWT table inside the sortable table; newMenu must be called
         * after construction, once the table field is set.
         */
        public SegmentMenuMakerFromTable(ViewPart view, SegmentCommands cmds, SortableTable table) {
            super(view, cmds, table.getTable());
            this.table = table;
        }

        @Override
        protected void recomputeAll() {
            // Replaces the hook-based refresh: one pass over the table's selected rows fills all
            // three sets at once.
            TableItem[] sels = table.getTable().getSelection();
            
            Set<SegmentRecord> segs = new LinkedHashSet<SegmentRecord>();
            Set<SegmentRecord> isegs = new LinkedHashSet<SegmentRecord>();
            Set<MontereyActiveLocation> locs = new LinkedHashSet<MontereyActiveLocation>();
            for (TableItem sel : sels) {
                Object segO = table.getRowForTableItem(sel);
                // Rows whose value is not a SegmentRecord are ignored.
                if (segO instanceof SegmentRecord) {
	                SegmentRecord seg = (SegmentRecord) segO;
                    // A segment with no node counts as inactive; one with a node counts as active.
                    if (seg.getNode() != null) {
                        segs.add(seg);
                    } else {
                        isegs.add(seg);
                    }

	                // A location is added only when the node lookup succeeds, so unknown nodes add
	                // no location.
	                NodeRecord n = tool.lookup(seg.getNode());
	                if (n != null) {
	                    locs.add(n.getMontereyActiveLocation());
	                }
                }
            }
            // The shared sets are cleared and refilled, so listeners holding references to them
            // see the new selection.
            selectedLocations.clear();
            selectedLocations.addAll(locs);
            selectedActiveSegments.clear();
            selectedActiveSegments.addAll(segs);
            selectedInactiveSegments.clear();
            selectedInactiveSegments.addAll(isegs);
        }

        /**
         * This hook is never called, because recomputeAll is overridden, and final stops
         * subclasses from re-enabling it.
         */
        @Override
        protected final Set<SegmentRecord> computeSelectedActiveSegments() {
            throw new UnsupportedOperationException("overridden, use recomputeAll when table is specified");
        }

        @Override
        protected final Set<SegmentRecord> computeSelectedInactiveSegments() {
            throw new UnsupportedOperationException("overridden, use recomputeAll when table is specified");
        }
        
        /**
         * Also never called here; it is public in this subclass but still throws if used.
         */
        @Override
        public Set<MontereyActiveLocation> computeSelectedLocations(Set<SegmentRecord> activeSegments) {
            throw new UnsupportedOperationException("overridden, use recomputeAll when table is specified");
        }
        
    }

    /**
     * Returns the active locations from the current session's network info, or an empty set when
     * there is no session or no network info.
     */
    private Collection<MontereyActiveLocation> getActiveLocations() {
        ControlClientSession session = tool.getSession();
        LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) ((session != null) ? session.getNetworkInfo()
                : null);
        return (networkInfo != null) ? networkInfo.getActiveLocations() : Collections
                .<MontereyActiveLocation> emptySet();
    }

    
}
