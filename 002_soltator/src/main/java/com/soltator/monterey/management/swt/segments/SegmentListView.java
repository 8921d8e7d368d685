/*
 * Shows all known segment records in an Eclipse view as a sortable table. The table has editable
 * name, tags, description and constraint columns, plus message rates per node. Every change event
 * calls refresh(), and an atomic flag merges a burst of these into one refreshDisplayAsync pass.
 * That pass gathers the segments, applies the node filter and pushes the rows to the table. When
 * the control plane or application changes, the view body is disposed and built again by
 * populateViewContents, after the menu items and listeners from the last build are removed.
 * Without a valid session no table is built, so isDisposed() reports true and every refresh is
 * skipped.
 */
package com.soltator.monterey.management.swt.segments;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.management.swt.OpenSpecificPreferenceAction;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPart;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.ArrayUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.text.SpecialistGlobExpander;
import com.soltator.util.text.StringEscapeHelper;
import com.soltator.util.text.WildcardGlobHelper;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;
import com.soltator.utils.eclipse.swt.SortableTable;
import com.soltator.utils.eclipse.swt.ToggleColumnVisibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

public class SegmentListView extends FilterableViewPart implements CdmControlClientAspects.ApplicationChangeListener, CdmControlClientAspects.ControlPlaneChangeListener, CdmControlClientAspects.NodeLifecycleChangeListener, CdmControlClientAspects.SegmentChangeListener {

    public static final String ID = "com.soltator.monterey.management.nodes.segmentListView";

    /** special marker object used to tell the table to show a placeholder row */ 
    public final static Object NONE = new Object();

    final static Logger LOG = Loggers.getLogger(SegmentListView.class);
    ManagementConsoleGui tool;
    SegmentCommands segmentCommands;
    private Composite parent;

    private SortableTable table;
    /**
     * Row keys last pushed to the table; the set also serves as the lock that keeps
     * refreshDisplayAsync passes from overlapping.
     */
    private LinkedHashSet<SegmentRecord> oldKeys = new LinkedHashSet<SegmentRecord>();
    
    /**
     * True from a refresh request until the next rebuild starts, so a burst of events schedules
     * only one rebuild.
     */
    private AtomicBoolean refreshNeeded = new AtomicBoolean(false);
    /**
     * View menu items contributed by the latest populateViewContents call, kept so
     * onControlPlaneChanged can remove exactly those before rebuilding.
     */
    private final List<IContributionItem> addedMenuItems = new ArrayList<IContributionItem>();
    private ScheduledExecutorService refreshExecutor;
    /**
     * Both refresh() and the one-off timer in init run refreshDisplayAsync through this task.
     */
    private DisplayHelpers.ReRunnableDisplayTask refreshTask = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        public void run() {
            refreshDisplayAsync();
        }
    });

    public SegmentListView() {
        super();
    }
    
    
    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        site.getActionBars().getMenuManager().add(new NewDuplicateViewInstanceAction(this));
        
        // Single named thread used only for the delayed first refresh below; dispose shuts it
        // down.
        refreshExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread("seglistview-refresher", r, false);
            }
        });
        // Calls the task directly rather than refresh(), so this first refresh half a second after
        // init ignores the refreshNeeded flag.
        refreshExecutor.schedule(new Runnable() {
            public void run() {
                refreshTask.refresh();
            }
        }, 500, TimeUnit.MILLISECONDS);
    }
    
    @Override
    public void createPartControl(Composite parent)
    {
        this.parent = parent;

        tool = ManagementConsoleGui.getInstance();
        segmentCommands = new SegmentCommands(tool);
        
        populateViewContents(parent);

        // register for updates from cdm 
        tool.addControlPlaneChangeListener(this);
        tool.addApplicationChangeListener(this);
    }

    private void populateViewContents(Composite parent) {
        // The table field is left as it was (null, or holding a disposed control after a rebuild),
        // which makes isDisposed() true so refreshes do nothing until the next control plane
        // change.
        if (!tool.hasValidSession()) {
            ManagementConsoleGui.addNoControlPlaneOrApplicationLabelTo(parent);
            return;
        }

        table = new SortableTable(parent) {
            
            @SuppressWarnings("unchecked")
            @Override protected Comparable getColumnSortValue(Object element, int columnIndex) {
                if (columnIndex == 0) {
                    if (element instanceof SegmentRecord) {
                        SegmentRecord s = (SegmentRecord) element;
                        return tool.getColorRegistry().getCloudsoftColorForSegment(s.getUid());
                    }
                    return super.getColumnSortValue(element, columnIndex);
                } else return getColumnText(element, columnIndex);
            }

            @Override public String getColumnText(Object element, int columnIndex) {
                // Placeholder row pushed when no segments pass the filter; only the ID column gets
                // the message, so it stays visible if other columns are hidden or moved.
                if (element == NONE) {
                    if (columnIndex == 1) return "(no segments yet)";
                    // default to not specifying per column (to allow changing of column arrangement)
                    else return "";
                } else if (element instanceof SegmentRecord) {
                    SegmentRecord r = (SegmentRecord) element;
                    // The index sits in a one-element array so each failed test decrements it and
                    // the remainder carries into getActivityColumns. Column 0 (the swatch) has no
                    // text, then ID, Name and Tags, then the node columns, description,
                    // constraints, history and three rate columns.
                    int[] i = new int[]{columnIndex};
                    
                    //swab, sorry... 
                    if (i[0]--==0)
                        return null;
                    else if (i[0]--==0) 
                        return r.getUid();
                    else if (i[0]--==0) 
                        return r.getDisplayName();
                    else if (i[0]--==0) 
                        return (r.getTags()==null || r.getTags().isEmpty() ? "none" : ""+r.getTags());
                    
                    // Mediator and Location columns come from the node record. Example for an
                    // unknown node at column 5: after the four tests above the index is 1, the
                    // first test fails leaving 0, and the second returns an empty string.
                    NodeId rn = r.getNode();
                    NodeRecord rnr = (rn==null ? null : tool.lookup(rn));
                    if (rnr==null) {
                        if (i[0]--<=0)
                            return "(unset)";
                        else if (i[0]--<=0)
                            return "";
                    } else {
                        // TODO may need to make this table contain nodes not segs, and have one row per segment, to cope with multiple segs per node 
                        if (i[0]--==0)
                            return ""+rnr.getName();
                        else if (i[0]--==0)
                            return LocationUtils.getDisplayableIsoCountryCodes(rnr.getMontereyLocation());
                    }
                    // Worked trace for column 9: the first four tests leave 5, the two node tests
                    // leave 3, then description and constraints leave 1, and the history test (1
                    // <= 0) fails leaving 0, so getActivityColumns returns the In rate.
                    if (i[0]--==0)
                        return r.getDescription();
                    else if (i[0]--==0)
                        return r.getLocationConstraint().getFullText();
                    else if (i[0]--<=0)
                        return r.getHistory();
                    
                    // the activty stuff
                    Dmn1ActivityInfo activityInfo = getActivity();
                    // Null here means the index lies beyond the rate columns, so the default text
                    // is used.
                    String result = getActivityColumns(activityInfo, r, i);
                    if (result != null) return result;
                }
                // fall back to default
                return super.getColumnText(element, columnIndex);
            }
            
            private String getActivityColumns(Dmn1ActivityInfo activityInfo, SegmentRecord s, int[] i) {
                NodeId node = s.getNode();
                if (node != null) {
                    WorkrateReport wr = activityInfo.getWorkrateReport(node);
                    // Finds this segment's workrate item in its node's latest report; a missing
                    // report or item shows "-".
                    MediationWorkrateItem.SegmentWorkrateItem msgs = (MediationWorkrateItem.SegmentWorkrateItem) (wr==null ? null : wr.getWorkrateItem(MediationWorkrateItem.MediationWorkrateItemNames.nameForSegment(s.getUid())));
                    // Count times 1000 divided by the report period, giving the per-second rate in
                    // the headings. Example: 50 requests over a period of 5000 gives 10.0, which
                    // formatDouble shows as "10".
                    if (i[0]--==0)
                        return (msgs == null ? "-" : formatDouble(msgs.getReceivedRequestCount()*1000.0 / wr.getReportPeriodDuration()));
                    else if (i[0]--==0)
                        return (msgs == null ? "-" : ""+formatDouble(msgs.getSentResponseCount()*1000.0 / wr.getReportPeriodDuration()));
                    else if (i[0]--==0)
                        return (msgs == null ? "-" : ""+formatDouble(msgs.getSentBroadcastCount()*1000.0 / wr.getReportPeriodDuration()));
                } else {
                    // Without a node every rate column shows "-", while still consuming the index
                    // the same way as the branch above.
                    if (i[0]--==0) return "-";
                    else if (i[0]--==0) return "-";
                    else if (i[0]--==0) return "-";
                }
                return null;
            }
            
            public Image getColumnImage(Object element, int columnIndex) {
                if (columnIndex==0 && element instanceof SegmentRecord) {
                    // Column 0 shows a 16-pixel swatch in the segment's colour.
                    return ManagementConsoleGui.getInstance().getColorRegistry().getSwtSwabForSegment(getDisplay(), ((SegmentRecord)element).getUid(), 16);
                } else return null;
            }
        };
        table.addColumn("", 23, SWT.CENTER);
        table.addColumn("ID", 80, SWT.LEFT);
        // Taken after the swatch and ID columns, so it is 2, the index of Name.
        final int detailsStart = table.getTable().getColumnCount();
        table.addColumn("Name", 120, SWT.LEFT, table.new CellEditingSupport() {
            @Override protected void setValue(Object element, int columnIndex, Object value) {
                ((SegmentRecord)element).setName(""+value);
            }
        });
        table.addColumn("Tags", 120, SWT.LEFT, table.new CellEditingSupport() {
            // Empty tags are displayed as "none", so the editor starts with empty text instead of
            // that word.
            @Override protected Object getValue(Object element_) {
                Object result = super.getValue(element_);
                if ("none".equals(result)) return "";
                return result;
            }
            @Override protected void setValue(Object element, int columnIndex, Object value) {
                // The record's tag set is changed in place; clearing it first makes the edited
                // text replace all existing tags.
                Set<String> g = ((SegmentRecord)element).getTags();
                g.clear();
                String v = (value==null ? "" : value.toString()).trim();
                // cater for "[] and []" in cover someone puts that in as the value.
                if (v.startsWith("[") && v.endsWith("]"))
                    v = v.substring(1, v.length()-1).trim();
                g.addAll(expandCommaSeparatedList(v));
            }
        });
        table.addColumn("Mediator", 120, SWT.LEFT /* TODO click to change */);
        table.addColumn("Location", 120, SWT.LEFT);
        table.addColumn("Description", 120, SWT.LEFT, table.new CellEditingSupport() {
            @Override protected void setValue(Object element, int columnIndex, Object value) {
                ((SegmentRecord)element).setDescription(""+value);
            }
        });
        table.addColumn("Constraints", 120, SWT.LEFT, table.new CellEditingSupport() {
            @Override protected void setValue(Object element, int columnIndex, Object value) {
                // The constraint is checked before it is applied, so a rejected expression leaves
                // the record as it was and an error dialog reports the message instead.
                LocationConstraint gConstraint = LocationConstraintFactory.newGroovyConstraint("" + value);
                try {
                    LocationConstraintFactory.checkConstraint(gConstraint);
                    
                    //one loop will notidy viewer (if async), and the other to trigger saving to control plane (setSegmentContraint)  
                    ((SegmentRecord)element).setLocationConstraint(gConstraint);
                    segmentCommands.setSegmentContraint((SegmentRecord)element, gConstraint);
                    
                    LOG.info("constraint for " + ((SegmentRecord)element).getUid() + " editted to be: " + value);
                } catch (Exception e) {
                    IStatus status = new Status(IStatus.ERROR,
                            "com.soltator.monterey.mangement.tool.swt",
                            "Error setting constraint: " + e.getMessage(), e);
                    ErrorDialog.openError(Display.getCurrent().getActiveShell(),
                            "Constraint Error",
                            "Error setting constraint: " + e.getMessage(),
                            status);
                }
            }
        });
        table.addColumn("Last Change", 120, SWT.LEFT);
        
        // Index of the first rate column (9), which comes after Last Change.
        final int workrateStart = table.getTable().getColumnCount();
        table.addColumn("In (msgs/sec)", 50, SWT.RIGHT);
        table.addColumn("Reply (msgs/sec)", 50, SWT.RIGHT);
        table.addColumn("Broadcast (msg/sec)", 50, SWT.RIGHT);

        // onControlPlaneChanged removes these two listeners before each rebuild, so the fresh
        // registration here does not duplicate them.
        tool.addNodeLifecycleChangeListener(this);
        tool.addSegmentChangeListener(this);

        
        MenuManager mColumns = new MenuManager("Columns", ImageDescriptor.createFromFile(this.getClass(), "/icons/column.gif"), null);
        // The counts 7 and 3 equal the number of columns added after detailsStart and
        // workrateStart, so each toggle covers one group: Name to Last Change, and the three
        // rates.
        mColumns.add(new ToggleColumnVisibility("Details", true, table.getTable(), ArrayUtils.newIntArray(detailsStart, 7)));
        mColumns.add(new ToggleColumnVisibility("Workrate", true, table.getTable(), ArrayUtils.newIntArray(workrateStart, 3)));

        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        // Snapshot taken before this build adds its items; the loop at the end records only items
        // not in it.
        List<IContributionItem> existingMenuItems = Arrays.asList(mm.getItems());
        mm.add(getFilterMenu(mm));
        mm.add(mColumns);
        
        SegmentMenuMaker menuMaker = new SegmentMenuMaker.SegmentMenuMakerFromTable(this, segmentCommands, table);
        Menu[] tableMenu = new Menu[]{menuMaker.newMenu()};
        // Sorts on the ID column by default.
        table.setSortColumn(1, false); // attempt to get into default state
        
        IMenuManager viewMm = super.getViewSite().getActionBars().getMenuManager();
        viewMm.add(new Separator());
        viewMm.add(OpenSpecificPreferenceAction.CDM_PREFERENCES);
        // The duplicate-view action added in init was already in the snapshot, so it is not
        // recorded and survives rebuilds.
        for (IContributionItem item : viewMm.getItems())
            if (!existingMenuItems.contains(item)) addedMenuItems.add(item);
    }

    /**
     * Null or blank input gives an empty list. Otherwise the text is wrapped in braces so its
     * comma-separated items become alternatives of one group for the glob expander. Each result is
     * trimmed and unwrapped if it is a quoted Java string, and an invalid pattern is rethrown
     * unchecked.
     */
    public static List<String> expandCommaSeparatedList(String input) {
        if (input == null || input.trim().length() == 0) return Collections.emptyList();
        SpecialistGlobExpander specialistGlobExpander = new SpecialistGlobExpander(true,
                WildcardGlobHelper.PhraseTreatment.INTERIOR_NOT_EXPANDABLE, 
                WildcardGlobHelper.PhraseTreatment.INTERIOR_NOT_EXPANDABLE);
        try {
            List<String> groups = specialistGlobExpander.expand("{" + input + "}");
            for (int i=0; i<groups.size(); i++) {
                groups.set(i, StringEscapeHelper.unwrapJavaStringIfWrapped(groups.get(i).trim()));
            }
            return groups;
        } catch (WildcardGlobHelper.InvalidPatternException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    
    /**
     * Disposes whatever the last build left, whether the no-session label or the table.
     */
    private void clearViewContents(Composite parent) {
        for (Control c : parent.getChildren()) {
            c.dispose();
        }
    }
    
    final Dmn1ActivityInfo getActivity() {
        return (Dmn1ActivityInfo) tool.getActivityInfo();
    }

    /**
     * Stops the timer thread and unregisters all four listener kinds added by createPartControl
     * and populateViewContents.
     */
    @Override public void dispose() {
        refreshExecutor.shutdown();
        tool.removeNodeLifecycleChangeListener(this);
        tool.removeSegmentChangeListener(this);
        tool.removeControlPlaneChangeListener(this);
        tool.removeApplicationChangeListener(this);
        super.dispose();
    }

    /**
     * compareAndSet lets only the first event after a completed pass trigger the task; later
     * events fold into that pending pass.
     */
    public void refresh() {
        if (isDisposed()) return;
        if (refreshNeeded.compareAndSet(false, true)) {
            refreshTask.refresh();
        }
    }
    
    protected void refreshDisplayAsync() {
        if (isDisposed()) return;
        synchronized (oldKeys) {
            // The flag is cleared at the start of the pass, so an event arriving during the
            // rebuild requests another pass rather than being lost.
            refreshNeeded.set(false);
            
            Collection<?> segments;
            Collection<SegmentRecord> filteredSegments = new ArrayList<SegmentRecord>();
            for (SegmentRecord r : ManagementConsoleGui.getInstance().getAllSegmentRecords().values()) {
                NodeId rn = r.getNode();
                // Segments with no node, or whose node the tool cannot find, are always listed;
                // the others appear only if their node passes the filter.
                NodeRecord rnr = (rn==null ? null : tool.lookup(rn));
                // also include Nodes which do not yet exist on control plane
                if (rnr==null || filterManager.accepts(rnr)) {
                    filteredSegments.add(r);
                }
            }
            segments = filteredSegments;
            List<SegmentRecord> keys = new ArrayList<SegmentRecord>();
            for (Object nr: segments) {keys.add((SegmentRecord)nr);}
            // With nothing to show, a single NONE row keyed by BasicSegmentRecord.EMPTY is used
            // instead of an empty table.
            if (segments.isEmpty()) {
                // to make nice rows in the table
                segments = Collections.singletonList(NONE);
                keys.add(BasicSegmentRecord.EMPTY);
            }
            oldKeys.clear(); oldKeys.addAll(keys);
            table.setRows(keys, segments);
        }
    }

    public void setFocus() {
        if (table!=null)
            table.getViewer().getControl().setFocus();
    }

    /**
     * Also true before the table is first built and when no session produced one.
     */
    public boolean isDisposed() {
        if (table!=null && !table.getViewer().getControl().isDisposed())
            return false;
        return true;
    }

    public void onNodesChanged() {
        if (isDisposed()) return;
        refresh();
    }

    public void onSegmentsAdded(SegmentRecord[] segments) {
        refresh();
    }
    public void onSegmentChangeColour(SegmentRecord segment) {
        refresh();
    }
    public void onSegmentChangeMediator(SegmentRecord segment) {
        refresh();
    }
    public void onSegmentChanged(SegmentRecord segment) {
        refresh();
    }

    @Override protected Filter<NodeRecord> createLocalFilter() {
        return CdmNodeFilter.forGeographies();
    }

    @Override public void filterChanged(Filter<NodeRecord> filter) {
        super.filterChanged(filter);
        refresh();
    }

	/**
	 * The precision grows as the magnitude falls. For example, 123.4 gives "123", 3.46 gives
	 * "3.5", 0.456 gives "0.46" and 0.0345 gives "0.035". Values under 0.01 in magnitude, such as
	 * 0.0, are printed unrounded.
	 */
	static String formatDouble(final double d) {
		if (Math.abs(d) >= 10) return ""+Math.round(d);
		if (Math.abs(d) >= 1) return ""+(Math.round(d*10.0) / 10.0);
		if (Math.abs(d) >= 0.1) return ""+(Math.round(d*100.0) / 100.0);
		if (Math.abs(d) >= 0.01) return ""+(Math.round(d*1000.0) / 1000.0);
		return ""+d;
	}

    public void onApplicationChanged() {
        onControlPlaneChanged();
    }
    
    /**
     * Removes this build's menu items and its node and segment listeners, disposes the old
     * controls, builds them again and lays out the parent to show the new children.
     */
    public void onControlPlaneChanged() {
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        for (IContributionItem item : addedMenuItems) mm.remove(item);
        addedMenuItems.clear();
        tool.removeNodeLifecycleChangeListener(this);
        tool.removeSegmentChangeListener(this);
        clearViewContents(parent);
        populateViewContents(parent);
        parent.layout();
    }
}
