/*
 * Shows a status-line summary of how many nodes the management console knows of, broken down by
 * role, and recomputes it on every node lifecycle change. The constructor registers the inner
 * Updater as a listener, shows a placeholder, then runs one update at once. Each update reads all
 * node records, counts each node under the first role it matches, builds the text and hands it to
 * the inherited asynchronous text update.
 */
package com.soltator.monterey.management.swt.viz.statline;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class StatusItemNetworkSizes extends StatusItemSelfUpdating {

    public static final String STATUS_DM_NETWORK = "com.soltator.monterey.management.viz.statline.NetworkSizes";
    private Updater updater = new Updater();
    
    public StatusItemNetworkSizes() {
        super(STATUS_DM_NETWORK);
        // The listener is registered before the first update, so any change arriving after this
        // point triggers a recount and the immediate update below covers the nodes already
        // present.
        ManagementConsoleGui.getInstance().addNodeLifecycleChangeListener(updater);
        // The delayed task in the parent reads the latest text when it runs, so this placeholder
        // is replaced without being painted if update() finishes within the delay.
        updateTextAsync("INITIALISING");
        updater.update();
    }

    @Override
    protected int getShadowType() {
        return SWT.SHADOW_NONE;
    }
    
    protected Font getFont() {
        FontData fd = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT).getFontData()[0];
        // Integer arithmetic scales the default font height to five sixths, e.g. height 9 gives
        // 45/6 = 7 and height 12 gives 10.
        return new Font(Display.getCurrent(), fd.getName(), fd.getHeight()*5/6, SWT.NORMAL);
    }

    public boolean isDynamic() { return true; }

    public class Updater implements CdmControlClientAspects.NodeLifecycleChangeListener {
        public void onNodesChanged() { update(); }
        public void update() {
            // Display in the stat bar, e.g.:
            // "12 nodes (2-5-1-0, 1 bot, 2 spare)" (counts of lpp-mrouter-mediator-tproxy)
            List<NodeRecord> nodes = ManagementConsoleGui.getInstance().getAllNodes();
            int count = nodes.size();
            StringBuffer msg = new StringBuffer(""+count+" nodes");
            int lppCount = 0, mrCount = 0, mCount = 0, tpCount = 0, satelliteCount = 0, spareCount = 0;
            // The else-if chain counts each node at most once, under the first matching role.
            // Nodes matching no role add only to the total.
            for(NodeRecord nr : nodes) {
                if(Dmn1NodeTypes.isLpp(nr)) lppCount++;
                else if(Dmn1NodeTypes.isMRouter(nr)) mrCount++;
                else if(Dmn1NodeTypes.isMediator(nr)) mCount++;
                else if(Dmn1NodeTypes.isTProxy(nr)) tpCount++;
                else if(Dmn1NodeTypes.isSatelliteLpp(nr)) satelliteCount++;
                else if(Dmn1NodeTypes.isSpare(nr)) spareCount++;
            }
            // The bracketed breakdown appears only when at least one of the first four roles is
            // present. With, say, three spares and nothing else, the text is just "3 nodes".
            if(lppCount+mrCount+mCount+tpCount>0) {
                msg.append(new StringBuilder()
                                .append(" (")
                                .append(lppCount).append("-")
                                .append(mrCount).append("-")
                                .append(mCount).append("-")
                                .append(tpCount).append(", ")
                                .append(satelliteCount).append(satelliteCount==1?" bot, ":" bots, ")
                                .append(spareCount).append(" spare)")
                        .toString());
            }
            updateTextAsync(msg.toString());
        }
    }
}
