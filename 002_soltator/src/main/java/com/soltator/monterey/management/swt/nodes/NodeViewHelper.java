/*
 * Picks an icon for each node row: nodes that Dmn1NodeTypes reports as spare get the inactive
 * image, all others the active one. Both images are loaded once on the default display when the
 * class initialises.
 */
package com.soltator.monterey.management.swt.nodes;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class NodeViewHelper {

    private static Image activeImage = new Image(Display.getDefault(), 
    		ManagementConsoleActivator.getResourceAsStream("/icons/node_active.gif"));
    
    private static Image inactiveImage; 
    static {
	    inactiveImage = new Image(Display.getDefault(), 
	    		ManagementConsoleActivator.getResourceAsStream("/icons/node_inactive.png"));
    }
    
    public static Image getNodeImage(NodeRecord node) {
    	// Only the spare test matters here, so a node of any other type shows as active.
    	return Dmn1NodeTypes.isSpare(node) ? inactiveImage : activeImage;
    }
}
