/*
 * Shows and edits bot traffic settings in three SWT tables: bots on one side, and a split pane of
 * segment groups and segments on the other. Selecting bots picks which bots' settings the segment
 * and group rows summarise, and an empty selection counts as every bot. Selecting groups limits
 * which segments are listed. Segment rows average each segment's weight over the chosen bots, and
 * group rows average those segment results over the segments carrying the group's tag. Most cell
 * edits are turned into script text and passed to the owning view rather than written into the
 * rows. createControl must run before any refresh, since the refresh methods work on the tables it
 * builds.
 */
package com.soltator.monterey.management.swt.bots;

import com.soltator.monterey.bot.BotConfiguration;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.bot.BotVariance;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.text.StringEscapeHelper;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.Sashes;
import com.soltator.utils.eclipse.swt.SortableTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

/**
 * Holds the widgets and the cached per-segment and per-group summaries for one BotView, which
 * supplies the bot set configuration, the tool and the script entry points.
 */
class BotControlTableComposite {

    static final Logger LOG = Loggers.getLogger(BotControlTableComposite.class);
    
    /** the table viewer for the bots */
    SortableTable botsTable;

    /** the table viewer for the segments */
    SortableTable segsTable;

    /** the table viewer for the groups */
    SortableTable groupsTable;

    /** owning tool /view */
    BotView botView;

    // cached info for delta updates
    private Collection<String> oldKeys = new LinkedHashSet<String>();
    /**
     * Latest bot list built by refreshDisplayAsync; it stands in for the selection whenever no bot
     * row is selected.
     */
    private Collection<BotConfiguration> allBots = new LinkedHashSet<BotConfiguration>();;
    /**
     * Bots whose settings are summarised and targeted by segment and group edits; it is null until
     * updateBotsSelection first runs at the end of createControl.
     */
    private Set<BotConfiguration> selectedBots;
    /**
     * Guards the replacement of allBots and the oldKeys delta work, which run on the network
     * thread.
     */
    private final Object updateBotListMutex = new Object();

    /**
     * Segment-only refresh run on the display thread through refresh(); a change in group
     * selection only alters which segments are listed, so group averages need no recompute.
     */
    @SuppressWarnings("unchecked")
    DisplayHelpers.ReRunnableDisplayTask refreshSegmentsOnly = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        public void run() {
            refreshConfigTablesSyncDisplay(false);
        }
    });

    /**
     * Full refresh, including group averages, run on the display thread through refresh(); used
     * when the bot selection changes, because every average depends on it.
     */
    @SuppressWarnings("unchecked")
    DisplayHelpers.ReRunnableDisplayTask refreshSegmentsAndGroups = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        public void run() {
            refreshConfigTablesSyncDisplay(true);
        }
    });

    // cached info for delta updates
    Set<String> oldSegments = new LinkedHashSet<String>();
    /**
     * Group names currently shown, kept so that groups which vanish can have their rows removed by
     * key.
     */
    Set<String> oldGroups = new LinkedHashSet<String>();
    /**
     * Per-segment summary keyed by segment id, read by the segments table's column text; a null
     * variance means the chosen bots disagree.
     */
    Map<String, BotBehaviour.BotSegmentBehaviour> segmentValues = new LinkedHashMap<String, BotBehaviour.BotSegmentBehaviour>();
    /**
     * Per-group summary keyed by tag, built by averaging segmentValues and read by the groups
     * table's column text.
     */
    Map<String, BotBehaviour.BotSegmentBehaviour> groupValues = new LinkedHashMap<String, BotBehaviour.BotSegmentBehaviour>();

    /**
     * Placeholder variance shown as "(n/a)" when no chosen bot has behaviour for a segment, so it
     * stays distinct from the null that marks mixed variances; every factor it reports is zero.
     */
    public static final BotVariance botVarianceNone = new BotVariance() {
        private static final long serialVersionUID = -682382219315852763L;
        public double getMaxVarianceFactor() { return 0; }
        public double applyVariance(long timeUtc, double mean) { return 0; }
        public String toString() { return "(n/a)"; }
        public long getPeriod() { return 0; }
    };
    
    BotControlTableComposite(BotView botView) {
        this.botView = botView;
    }
    
    /**
     * Builds the bots table on the left and a second sash holding groups and segments on the
     * right, then wires the editors, menus and selection listeners, and ends by computing the
     * first selection and refresh.
     */
    public Control createControl(Composite parent) {
        final SashForm c = new SashForm(parent, SWT.HORIZONTAL);
        Sashes.updateSashOrientationAutomatically(c);
        
        // the table for bots

        {
            // Only real BotConfiguration rows go to the column label providers, which cast
            // blindly; the NONE placeholder shows "(no bots)" in the first column only.
            botsTable = new SortableTable(c) {
                public String getColumnText(Object element, int columnIndex) {
                    if (element instanceof BotConfiguration)
                        return super.getColumnText(element, columnIndex);
                    
                    if (element==BotControlGraphsComposite.NONE) {
                        if (columnIndex==0) return "(no bots)";
                        else return "";
                    }
                    LOG.warning("unexpected entry in bots table: "+element);
                    return "";
                };
            };
    
            botsTable.addColumn("Bot", 38, SWT.LEFT,
                    new SortableTable.AbstractLabelProvider() {
                        public Image getImage(Object element) {
                            return null;
                        }
                        public String getText(Object element) {
                            return ((BotConfiguration)element).getBotDisplayName();
                        };
                    }
                );
            // Avoids showing the node name twice. If the bot's display name already starts with
            // the node name, the node address is shown instead. With no node record, both branches
            // give "<unknown>".
            botsTable.addColumn("Node", 50, SWT.LEFT,
                    new ColumnLabelProvider() {
                        @Override
                        public String getText(Object element) {
                            String botNameDisplayed = ((BotConfiguration)element).getBotDisplayName();
                            NodeRecord nodeRecord = ((BotConfiguration)element).getNodeRecord();
                            String nodeName = nodeRecord!=null ? nodeRecord.getName() : "<unknown>";
                            if (botNameDisplayed.startsWith(nodeName)) {
                                return nodeRecord!=null ? nodeRecord.getAddress().toString() : "<unknown>";
                            } else {
                                return nodeName;
                            }
                        }
                    }
                );
            botsTable.addColumn("Location", 60, SWT.LEFT,
                    new ColumnLabelProvider() {
                        @Override
                        public String getText(Object element) {
                            NodeRecord nodeRecord = ((BotConfiguration)element).getNodeRecord();
                            if (nodeRecord!=null)
                                return nodeRecord.getMontereyLocation().getDisplayName();
                            else
                                return "<unknown>";
                        }
                    }
                );
            // Shows the mean rate of the bot's behaviour candidate, empty when the view has no
            // candidate for this bot id.
            botsTable.addColumn("Mean", 30, SWT.RIGHT,
                    new ColumnLabelProvider() {
                        @Override
                        public String getText(Object element) {
                            BotBehaviour cfg = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                                    ((BotConfiguration)element).getBotId() );
                            if (cfg==null) return "";
                            return StringUtils.makeRealString(cfg.getMeanRateMsgsPerSec(), 8, 5, 0);
                        }
                    },
                    botsTable.new CellEditingSupport() {
                        @Override
                        protected void setValue(Object element, int columnIndex, Object value) {
                            // Input is checked as a number first; a null result abandons the edit
                            // with nothing changed.
                            Double d = botView.checkDouble(""+value, true);
                            if (d==null) return;
                            BotBehaviour bc = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                                    ((BotConfiguration)element).getBotId() );
                            if (bc==null) return;
                            // Unlike the other columns, the mean is set on the candidate at once
                            // and the matching script line is only appended, without a recompute.
                            bc.setOverallMeanRateMsgsPerSec(d);
                            botView.getBotSetConfiguration().appendToScriptWithoutRecompute(
                                "\nbot "+StringEscapeHelper.wrapJavaString(((BotConfiguration)element).getBotId())+
                                " { mean="+value+"; }\n");
                        }
                    }
                );
            // Peak is shown from the candidate but is edited through the mean, since only the mean
            // has a setter here.
            botsTable.addColumn("Peak", 30, SWT.RIGHT,
                new ColumnLabelProvider() {
                    @SuppressWarnings("unchecked")                  
                    @Override
                    public String getText(Object element) {
                        BotBehaviour cfg = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                                ((BotConfiguration)element).getBotId() );
                        if (cfg==null) return "";
                        return StringUtils.makeRealString(cfg.getPeakRateMsgsPerSec(), 8, 5, 0);
                    }
                },
                botsTable.new CellEditingSupport() {
                    @SuppressWarnings("unchecked")                  
                    @Override
                    protected void setValue(Object element, int columnIndex, Object value) {
                        Double d = botView.checkDouble(""+value, true);
                        if (d==null) return;
                        BotBehaviour bc = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                                ((BotConfiguration)element).getBotId() );
                        if (bc==null) return;
                        // Converts the typed peak back into a mean using the variance's largest
                        // factor. For example, a peak of 30 with a max variance factor of 0.5
                        // gives a mean of 30 / 1.5 = 20.
                        bc.setOverallMeanRateMsgsPerSec(d / (1 + bc.getVariance().getMaxVarianceFactor()));
                        botView.getBotSetConfiguration().appendToScriptWithoutRecompute(
                            "\nbot "+StringEscapeHelper.wrapJavaString(((BotConfiguration)element).getBotId())+
                            " { peak="+value+"; }\n");
                    }
                }
            );
            // Variance text is passed unparsed into a script line; the view's
            // checkAndAppendToScript decides whether it is acceptable.
            botsTable.addColumn("Variance", 120, SWT.LEFT,
                    new ColumnLabelProvider() {
                        @Override
                        public String getText(Object element) {
                            BotBehaviour cfg = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                                    ((BotConfiguration)element).getBotId() );
                            if (cfg==null) return "";
                            return cfg.getVariance().toString();
                        }
                    },
                    botsTable.new CellEditingSupport() {
                        @Override
                        protected void setValue(Object element, int columnIndex, Object value) {
                            botView.checkAndAppendToScript(
                                "\nbot "+StringEscapeHelper.wrapJavaString(((BotConfiguration)element).getBotId())+
                                " { variance="+value+"; }\n", true);
                        }
                    }
                );
            
            // Adds a listener that sets the bots table's column widths automatically.
            SortableTable.addTableColumnsAutomaticOptimalWidthsControlListener(botsTable.getTable(), false);
            
            addBotsMenu(botsTable);
            
            // Both single and default (double-click or Enter) selection recompute the chosen bots
            // and refresh right away on the display thread.
            botsTable.getTable().addSelectionListener(new SelectionListener() {
                public void widgetSelected(SelectionEvent e) {
                    updateBotsSelection(true);
                }
                public void widgetDefaultSelected(SelectionEvent e) {
                    updateBotsSelection(true);
                }
            });
        }
        
            
        // Right-hand sash that holds groups above or beside segments; the helper may switch its
        // orientation with the size.
        final SashForm segBotsHorizForm = new SashForm(c, SWT.HORIZONTAL);
        Sashes.updateSashOrientationAutomatically(segBotsHorizForm, 2);

        // the table for groups
        
        {
            // Group rows are plain tag strings. Columns are found by counting up from zero: 0 is
            // name, 1 is size, 2 is weight and 3 is variance. Adding a column means adding another
            // count++ branch.
            groupsTable = new SortableTable(segBotsHorizForm) {
                public String getColumnText(Object element, int columnIndex) {
                    if (element==BotControlGraphsComposite.NONE) return (columnIndex==0) ? "(no groups)" : "";
                    if (!(element instanceof String)) return (columnIndex==0) ? ""+element : "";
                        
                    int count = 0;
                    if (columnIndex==count++) return ""+element;

                    // Size is counted live each time the cell is drawn, by checking every segment
                    // record for this tag, so it needs no cached data.
                    if (columnIndex==count++) {
                        int sizeOfGroup = 0;
                        for (String s: getSegments()) {
                            SegmentRecord sr = botView.getTool().getSegmentRecord(s);
                            if (sr!=null && sr.getTags().contains(element)) sizeOfGroup++;
                        }
                        return ""+sizeOfGroup;
                    }

                    // Weight and variance come from groupValues. A group with no cached entry
                    // shows empty cells.
                    BotBehaviour.BotSegmentBehaviour cfg = groupValues.get(element);
                    if (cfg==null) return "";
                    if (columnIndex==count++)
                        return StringUtils.makeRealString(cfg.getRelativeWeight(), 8, 5, 0);
                    else if (columnIndex==count++)
                        return cfg.getVariance()==null ? "(n/a)" : ""+cfg.getVariance();
                    
                    assert false; return "";
                };
                @Override
                public Image getColumnImage(Object element, int columnIndex) {
                    // Draws a 16-pixel colour swatch in the name column, using the colour the view
                    // assigns to the group.
                    if (columnIndex==0 && element instanceof String)
                        return botView.getTool().getColorRegistry().getSwtSwab(getDisplay(),
                                botView.getColourForGroup((String)element), 16);
                    return super.getColumnImage(element, columnIndex);
                }
            };

            groupsTable.addColumn("Group", 100, SWT.LEFT);
            groupsTable.addColumn("Size", 50, SWT.LEFT);
            // Group weight edits apply to every segment tagged with the group, for the chosen
            // bots, through a "*[groups=...]" segment selector.
            groupsTable.addColumn("Weight", 60, SWT.RIGHT,
                  groupsTable.new CellEditingSupport() {
                      @Override
                        protected void setValue(Object element, int columnIndex, Object value) {
                            // Turns the typed text into an assignment operator and a number. "+=2"
                            // or "+2" gives "+=2", "*3" gives "*=3", "=5" gives "=5", and a bare
                            // "5" gives "=5".
                            String v2 = (""+value).trim();
                            String effect = null;
                            String num = null;
                            for (String op: new String[] { "+", "*", "-", "/"  }) {
                                if (v2.startsWith(op)) {
                                    effect = op+"=";
                                    if (v2.startsWith(op+"="))
                                        num = v2.substring(2).trim();
                                    else
                                        num = v2.substring(1).trim();
                                }
                            }
                            if (num==null && v2.startsWith("="))
                                num = v2.substring(1).trim();
                            if (num==null) num = v2;
                            if (effect==null) effect = "=";
                            effect += num;
                            // Only the numeric part is checked. The operator has already been
                            // split off, so "*3" is checked as "3".
                            if (botView.checkDouble(num, true)==null) return;
                            
                            // Script shape: bot <selected bots> { segment "*"[groups="<tag>"] {
                            // weight<op><num>; } }.
                            botView.checkAndAppendToScript(
                                "\nbot "+getSelectedBotsWrappedString()+" {\n"
                                + "  segment "+StringEscapeHelper.wrapJavaString("*")+
                                    "[groups="+StringEscapeHelper.wrapJavaString(""+element)+"] { weight"+effect+"; }\n"
                                + "}\n", true);
                        }
                    }
                );
            // Variance for a group is written, unchecked here, into the same wildcard-segment
            // script shape as the group weight.
            groupsTable.addColumn("Variance", 120, SWT.LEFT,
                  groupsTable.new CellEditingSupport() {
                        @Override
                        protected void setValue(Object element, int columnIndex, Object value) {
                            botView.checkAndAppendToScript(
                                "\nbot "+getSelectedBotsWrappedString()+" {\n"
                                + "  segment "+StringEscapeHelper.wrapJavaString("*")+
                                    "[groups="+StringEscapeHelper.wrapJavaString(""+element)+"] { variance="+value+"; }\n"
                                + "}\n", true);
                        }
                    }
                );
            
            // Changing the group selection changes which segments isSegmentSelected lets through,
            // so only the segments table is rebuilt.
            groupsTable.getTable().addSelectionListener(new SelectionListener() {
                public void widgetSelected(SelectionEvent e) {
                    refreshSegmentsOnly.refresh();
                }
                
                public void widgetDefaultSelected(SelectionEvent e) {
                }
                
            });
            
            SortableTable.addTableColumnsAutomaticOptimalWidthsControlListener(groupsTable.getTable(), false);
        }
        
        // the table for segments
        {
            // Segment rows are SegmentRecords keyed by uid. The columns are uid, display name,
            // averaged weight and variance, with "(various)" shown when the chosen bots' variances
            // differ.
            segsTable = new SortableTable(segBotsHorizForm) {
                public String getColumnText(Object element, int columnIndex) {
                    if (element==BotControlGraphsComposite.NONE) return (columnIndex==0) ? "(no segments)" : "";
                    if (!(element instanceof SegmentRecord)) return (columnIndex==0) ? ""+element : "";
    
                    SegmentRecord seg = (SegmentRecord)element;
                    
                    int count = 0;
                    if (columnIndex==count++) return seg.getUid();
                    if (columnIndex==count++) return seg.getDisplayName();
                    
                    BotBehaviour.BotSegmentBehaviour cfg = segmentValues.get(seg.getUid());
                    if (cfg==null) return "";
                    if (columnIndex==count++)
                        return StringUtils.makeRealString(cfg.getRelativeWeight(), 8, 5, 0);
                    else if (columnIndex==count++)
                        return cfg.getVariance()==null ? "(various)" : ""+cfg.getVariance();
                    
                    assert false; return "";
                };
                @Override
                public Image getColumnImage(Object element, int columnIndex) {
                    // Segment swatches are coloured by uid through the colour registry, 16 pixels
                    // in size.
                    if (columnIndex==0 && element instanceof SegmentRecord)
                        return botView.getTool().getColorRegistry().getSwtSwabForSegment(getDisplay(),
                                ((SegmentSummary)element).getUid(), 16);
                    return super.getColumnImage(element, columnIndex);
                }
            };
    
            segsTable.addColumn("Segment", 60, SWT.LEFT);
            segsTable.addColumn("Name", 90, SWT.LEFT);
            // Same operator parsing as the group weight, but the script targets this one segment
            // id for the chosen bots.
            segsTable.addColumn("Weight", 60, SWT.RIGHT,
                    segsTable.new CellEditingSupport() {
                        protected void setValue(Object element, int columnIndex, Object value) {
                            String segmentId = ((SegmentRecord)element).getUid();
                                
                            String v2 = (""+value).trim();
                            String effect = null;
                            String num = null;
                            for (String op: new String[] { "+", "*", "-", "/" }) {
                                if (v2.startsWith(op)) {
                                    effect = op+"=";
                                    if (v2.startsWith(op+"="))
                                        num = v2.substring(2).trim();
                                    else
                                        num = v2.substring(1).trim();
                                }
                            }
                            if (num==null && v2.startsWith("="))
                                num = v2.substring(1).trim();
                            if (num==null) num = v2;
                            if (effect==null) effect = "=";
                            effect += num;
                            if (botView.checkDouble(num, true)==null) return;
                            
                            botView.checkAndAppendToScript(
                                "\nbot "+getSelectedBotsWrappedString()+" {\n"
                                + "  segment "+StringEscapeHelper.wrapJavaString(segmentId)+
                                    " { weight"+effect+"; }\n"
                                + "}\n", true);
                        }
                    }
                );
            // Writes a per-segment variance line for the chosen bots; checking is left to
            // checkAndAppendToScript.
            segsTable.addColumn("Variance", 120, SWT.LEFT,
                    segsTable.new CellEditingSupport() {
                        protected void setValue(Object element, int columnIndex, Object value) {
                            botView.checkAndAppendToScript(
                                "\nbot "+getSelectedBotsWrappedString()+" {\n"
                                + "  segment "+StringEscapeHelper.wrapJavaString(((SegmentRecord)element).getUid())+
                                    " { variance="+value+"; }\n"
                                + "}\n", true);
                        }
                    }
                );
    
            SortableTable.addTableColumnsAutomaticOptimalWidthsControlListener(segsTable.getTable(), false);
        }

        {
            // Groups and segments get the select/deselect menu without the bots menu's refresh
            // hook.
            createSelectAllOrNoneToMenu(groupsTable);
            createSelectAllOrNoneToMenu(segsTable);
        }
        
        // Bots take a third of the width; of the rest, groups get two parts and segments three.
        c.setWeights(new int[] { 1, 2 });
        segBotsHorizForm.setWeights(new int[] { 2, 3 });
        
        // Sets up selectedBots and fills the tables before the control is returned.
        updateBotsSelection(true);

        return c;
    }

    /**
     * Returns a fresh list of the session's network topic names, so callers may iterate it while
     * the session changes; the session must be an AbstractDmnControlClientSession.
     */
    @SuppressWarnings("unchecked")
    final List<String> getSegments() {
        AbstractDmnControlClientSession session = 
            (AbstractDmnControlClientSession) botView.getTool().getSession();
        return new ArrayList(session.getNetworkInfo().getTopics());
    }

    /**
     * Script target for the current selection, checked against the view's current bot set.
     */
    protected String getSelectedBotsWrappedString() {
        return getSelectedBotsWrappedString(selectedBots, botView.getBotSetConfiguration());
    }

    /**
     * Builds the quoted bot target for script text. An empty selection, or one as large as the
     * whole bot set, becomes the wildcard "*". Several bots become "{a,b}", and a single bot
     * becomes just its id. The result is then wrapped as a Java string.
     */
    static String getSelectedBotsWrappedString(Collection<BotConfiguration> selectedBots, BotSetConfiguration<?,?> setCfg) {
        if (selectedBots.isEmpty() || selectedBots.size()>=setCfg.getBots().size())
            return "\"*\"";
        
        StringBuffer result = new StringBuffer("{");
        int count = 0;
        for (BotConfiguration bot: selectedBots) {
            if (count>0) result.append(",");
            result.append(bot.getBotId());
            count++;
        }
        result.append("}");
        // For exactly one bot, the closing brace is removed first and then the opening one, so
        // "{a}" becomes "a".
        if (count==1) result = result.delete(result.length()-1, result.length()).delete(0, 1);
        return StringEscapeHelper.wrapJavaString(result.toString());
    }

    /**
     * Context menu for the bots table; selecting from the menu changes the selection without
     * firing the table's selection listener.
     */
    private void addBotsMenu(final SortableTable table) {
        Menu menu = new Menu(table.getTable());
        {
            MenuItem miDeselectAll = new MenuItem(menu, SWT.CASCADE);
            miDeselectAll.setText("Deselect All");
            miDeselectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    table.getTable().setSelection(new int[] {});
                }
            });
            MenuItem miSelectAll = new MenuItem(menu, SWT.CASCADE);
            miSelectAll.setText("Select All");
            miSelectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    table.getTable().selectAll();
                }
            });
            // Opening the menu re-reads the selection and schedules a full refresh. This picks up
            // changes made by the menu's previous Select/Deselect All, which fire no selection
            // event.
            menu.addMenuListener(new MenuListener() {
                public void menuHidden(MenuEvent e) {
                }
                public void menuShown(MenuEvent e) {
                    updateBotsSelection(false);
                }
            });
        }
        table.getTable().setMenu(menu);
    }

    /**
     * Plain Deselect All / Select All menu. The selection it sets takes effect in the tables only
     * on their next refresh.
     */
    private void createSelectAllOrNoneToMenu(final SortableTable table) {

        Menu menu = new Menu(table.getTable());

        {
            MenuItem miDeselectAll = new MenuItem(menu, SWT.CASCADE);
            miDeselectAll.setText("Deselect All");
            miDeselectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    table.getTable().setSelection(new int[] {});
                }
            });
            MenuItem miSelectAll = new MenuItem(menu, SWT.CASCADE);
            miSelectAll.setText("Select All");
            miSelectAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    table.getTable().selectAll();
                }
            });
        }
        table.getTable().setMenu(menu);
    }

    /**
     * Reads the selected bot rows into selectedBots, falling back to every known bot when none are
     * selected. refreshNow=true recomputes at once and so must be on the display thread; false
     * only schedules the full refresh.
     */
    public void updateBotsSelection(boolean refreshNow) {
        // Before createControl, or after disposal, there is no table to read, so nothing happens.
        if (botsTable==null || botsTable.isDisposed()) return;
        
        TableItem[] sels = botsTable.getTable().getSelection();
        Set<BotConfiguration> bots = new LinkedHashSet<BotConfiguration>();
        for (TableItem sel: sels) {
            Object botConfig = botsTable.getRowForTableItem(sel);
            if (botConfig instanceof BotConfiguration) {
                bots.add((BotConfiguration)botConfig);
            } else if (botConfig.equals(BotControlGraphsComposite.NONE)) {
                assert sels.length==1;
            } else {
                LOG.warning("unexpected selected entry in bot table: "+botConfig);
            }
        }
        // An empty selection, or only the placeholder, means all bots, which matches the wildcard
        // target in getSelectedBotsWrappedString.
        if (bots.isEmpty()) {
            bots.addAll(allBots);
        }
        selectedBots = bots;
        if (refreshNow)
            refreshConfigTablesSyncDisplay(true);
        else
            refreshSegments(true);
    }

    /** updates info cached from environment info 
     * <p>
     * runs from the network thread.
     */
    public void refreshDisplayAsync() {
        // Rebuilds the bot rows from the view using the oldKeys delta cache, under the mutex so
        // that two network updates cannot interleave.
        synchronized (updateBotListMutex) {
            allBots = BotControlGraphsComposite.updateBotList(botView, oldKeys, botsTable);
        }
        // Selection and table refresh touch widgets, so they are handed to the display thread.
        DisplayHelpers.executeDisplay(new Runnable() {
            public void run() {
                updateBotsSelection(true);
            }
        });
    }

    /** as {@link #refreshConfigTablesSyncDisplay(boolean)} but flagging
     * if it wants to recompute the groups as well.  if not true it will just do an update of what's displayed. 
     * <p> 
     * runs from any thread, requests
     * display thread to update (once) soon. */
    public void refreshSegments(boolean includeGroups) {
        // Choosing the full task also recomputes group averages; both tasks end in
        // refreshConfigTablesSyncDisplay.
        if (includeGroups) refreshSegmentsAndGroups.refresh();
        else refreshSegmentsOnly.refresh();
    }

    /**
     * A segment is listed when no group is selected, or when any of its tags equals a selected
     * group.
     */
    public boolean isSegmentSelected(SegmentRecord sr) {
        Set<Object> selectedGroups = groupsTable.getSelectedRows();
        if (selectedGroups.isEmpty()) return true;
        for (Object sg: selectedGroups) {
            if (sr.getTags().contains(sg))
                return true;
        }
        return false;
    }

    /** refresh the table (if visible) now. 
     * <p>
     * must be run from the display thread */
    public void refreshConfigTablesSyncDisplay(boolean updateGroups) {
        // Recomputes the segment summaries, and when asked the group summaries, then syncs both
        // tables. Segments without a record are skipped entirely.
        Map<String, SegmentRecord> updatedSegments = new LinkedHashMap<String, SegmentRecord>();
        Set<String> updatedGroups = new LinkedHashSet<String>();
        for (String s: getSegments()) {
            SegmentRecord sr = botView.getTool().getSegmentRecord(s);
            if (sr==null) continue;
            for (String tag: sr.getTags())
                updatedGroups.add(tag);
            // Unlisted segments are still averaged during a group update, because group averages
            // read segmentValues for every tagged segment.
            boolean segmentSelected = isSegmentSelected(sr);
            if (segmentSelected || updateGroups) {
                // Only bots that define behaviour for this segment count. For example, weights 2
                // and 4 from two bots, with a third bot lacking the segment, give (2+4)/2 = 3.
                BotBehaviour.BotSegmentBehaviour cfg = new BotBehaviour.BotSegmentBehaviour(s, 0, null, null);
                int count = 0;
                double wt = 0;
                Map<String,BotVariance> varianceDescriptions = new LinkedHashMap<String, BotVariance>();
                for (BotConfiguration bc: selectedBots) {
                    BotBehaviour<?,?> botBehaviourCandidate = botView.getBotSetConfiguration().getBotBehaviourCandidate(
                            bc.getBotId() );
                    if (botBehaviourCandidate!=null) {
                        BotBehaviour.BotSegmentBehaviour sc = botBehaviourCandidate.getSegmentBehaviour(s);
                        if (sc!=null) {
                            wt += sc.getRelativeWeight();
                            // Variances are grouped by their text. One distinct text is kept, none
                            // becomes botVarianceNone, and several leave the variance null, which
                            // is shown as mixed.
                            varianceDescriptions.put(""+sc.getVariance(), sc.getVariance());
                            count++;
                        }
                    }
                }
                // With no contributing bot, the weight stays 0 rather than dividing by zero.
                if (count>0) wt /= count;
                cfg.setRelativeWeight(wt);
                if (varianceDescriptions.size()==1)
                    cfg.setVariance(varianceDescriptions.values().iterator().next());
                else if (varianceDescriptions.isEmpty())
                    cfg.setVariance(botVarianceNone);
                // Values for unlisted segments are cached for the group averages but do not become
                // rows.
                segmentValues.put(s, cfg);
                if (segmentSelected)
                    updatedSegments.put(s, sr);
            }
        }
        if (updateGroups) {
            for (String g: updatedGroups) {
                // Each group averages the cached results of its tagged segments, not the raw bot
                // values. For example, segments averaging 3 and 5 give a group weight of 4.
                BotBehaviour.BotSegmentBehaviour cfg = new BotBehaviour.BotSegmentBehaviour("*[groups="+g+"]", 0, null, null);
                int count = 0;
                double wt = 0;
                Map<String,BotVariance> varianceDescriptions = new LinkedHashMap<String, BotVariance>();
                for (String s: getSegments()) {
                    SegmentRecord sr = botView.getTool().getSegmentRecord(s);
                    // Segments without a record, or not tagged with this group, are left out of
                    // the group's average.
                    if (sr==null || !sr.getTags().contains(g)) continue;
                    BotBehaviour.BotSegmentBehaviour sc = segmentValues.get(s);
                    if (sc!=null) {
                        wt += sc.getRelativeWeight();
                        varianceDescriptions.put(""+sc.getVariance(), sc.getVariance());
                        count++;
                    }
                }
                if (count>0) wt /= count;
                cfg.setRelativeWeight(wt);
                if (varianceDescriptions.size()==1)
                    cfg.setVariance(varianceDescriptions.values().iterator().next());
                else if (varianceDescriptions.isEmpty())
                    cfg.setVariance(botVarianceNone);
                groupValues.put(g, cfg);
            }
        }
        
        // update tables
        Set<String> removedSegments = new LinkedHashSet<String>(oldSegments);
        // Segments listed before but not now are removed by key before the remaining rows are set.
        removedSegments.removeAll(updatedSegments.keySet());
        oldSegments.removeAll(removedSegments);
        for(String rs: removedSegments) {
            segsTable.removeRowByKey(rs);
        }
        oldSegments.addAll(updatedSegments.keySet());
        // An empty result is shown as a single NONE placeholder row so that the table is never
        // blank.
        if (updatedSegments.isEmpty())
            segsTable.setRows(Collections.singletonList("(no segments)"), Collections.singletonList(BotControlGraphsComposite.NONE));
        else
            segsTable.setRows(new ArrayList<String>(updatedSegments.keySet()), updatedSegments.values());
        
        // Group rows are only synced on a full refresh; otherwise the groups table keeps its rows
        // and selection.
        if (updateGroups) {
            Set<String> removedGroups = new LinkedHashSet<String>(oldGroups);
            removedGroups.removeAll(updatedGroups);
            oldGroups.removeAll(removedGroups);
            for(String rs: removedGroups) {
                groupsTable.removeRowByKey(rs);
            }
            oldGroups.addAll(updatedGroups);
            // The group name is both the key and the row object, which is why the groups column
            // text expects Strings.
            if (updatedGroups.isEmpty())
                groupsTable.setRows(Collections.singletonList("(no groups)"), Collections.singletonList(BotControlGraphsComposite.NONE));
            else
                groupsTable.setRows(new ArrayList<String>(updatedGroups), updatedGroups);
        }
    }

}
