/*
 * Console actions on segments, routed to the control plane through the plumber obtained from the
 * tool's session. Moves and location constraints are sent as asynchronous plumber calls; a colour
 * change is written locally to the tool's colour registry and then reported to the tool.
 */
package com.soltator.monterey.management.swt.segments;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.CloudsoftColor;

import org.eclipse.swt.graphics.RGB;

public class SegmentCommands {

	private ManagementConsoleGui tool;

	public SegmentCommands(ManagementConsoleGui tool) {
		this.tool = tool;
	}

	public ManagementConsoleGui getTool() {
		return tool;
	}
	
	/**
	 * The session must be an AbstractDmnControlClientSession, otherwise this cast throws
	 * ClassCastException.
	 */
	private Dmn1PlumberInternalAsync getPlumber() {
		return ((AbstractDmnControlClientSession) tool.getSession()).getPlumber();
	}
	
	
	/** migrate segments to the given location, leaving the choice of node to the control plane */
	protected void moveSegmentsOptimally(MontereyActiveLocation newLocation,
			SegmentRecord... segs) {
		// Converts the console's location into the account-and-location id that the plumber
		// expects, then delegates.
		moveSegmentsOptimally(LocationUtils.toAccountAndLocationId(newLocation), segs);
	}

	/** migrate segments to the given location, leaving the choice of node to the control plane */
	protected void moveSegmentsOptimally(CloudProviderAccountAndLocationId newLocation, SegmentRecord... segs) {
		// Segments are sent as a list of ids, and the control plane chooses the target node within
		// the location.
		getPlumber().migrateSegments(BasicSegmentRecord.asIdList(segs), newLocation);
	}

	
	/** move segments to a specific node */
	protected void moveSegments(NodeRecord newMediator, SegmentRecord... segs) {
		// Targets the node by its address instead of a location.
		getPlumber().migrateSegments(BasicSegmentRecord.asIdList(segs), newMediator.getAddress());
	}

	protected void setSegmentColour(SegmentRecord sr, RGB rgb) {
		// SWT RGB channels are copied one by one into a CloudsoftColor.
		setSegmentColour(sr, CloudsoftColor.rgb(rgb.red, rgb.green, rgb.blue));
	}
	
	protected void setSegmentColour(SegmentRecord sr, CloudsoftColor color) {
		// The registry is updated before the tool is notified, so the tool sees the new colour
		// when it handles the change.
		tool.getColorRegistry().setCloudsoftColorForSegment(sr.getUid(), color);
		tool.onSegmentChangeColour(sr);
	}

	public void setSegmentContraint(SegmentRecord sr, LocationConstraint constraint) {
		// Sent by segment uid; nothing is updated locally.
		getPlumber().setSegmentLocationConstraint(sr.getUid(), constraint);
	}
}
