package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.annotation.NonNull;

/**
 * With a null status, or while inactive, it accepts every node. Nodes whose type is null are
 * accepted only when orNull is set.
 */
public class NodeTypeFilter extends AbstractFilter<NodeRecord> {

	private Object status;
	private boolean orNull;
	
	/**
	 * Creates a clear filter which accepts any/all node record. This can be
	 * customized at a later time, and will take effect once it is made active.
	 */
	public NodeTypeFilter() {
		this.setActive(false);
	}

	/**
	 * Creates a filter which only accepts those records with type equal to the
	 * specified object. The {@code status} may be {@code null} to indicate that
	 * all records are to be accepted.
	 * 
	 * @param status The status of the nodes to be accepted. If {@code null}
	 *            accepts records of every status.
	 * @param acceptNull a boolean indicating if the filter should also accept a record which type is {@code null}
	 */
	public NodeTypeFilter(@NonNull Object status, boolean acceptNull) {
		this.status = status;
		this.orNull = acceptNull;
	}

	@Override
	public boolean accepts(NodeRecord subject) {
		if (!isActive()) return true;
		if (status == null) return true;
		// A null node type is checked first so that the equals call below is never made on null.
		if (subject.getNodeType() == null) return orNull;
		return subject.getNodeType().equals(status);
	}

	@Override
	public String getDisplayName() {
		return status == null ? "None" : status.toString()+" Nodes";
	}
	
	public void setStatus(@NonNull Object status, boolean orNull) {
		// Compared by reference, so only the exact same status object counts as unchanged.
		if (this.status == status && this.orNull == orNull) return;
		this.status = status;
		this.orNull = orNull;
		notifyListeners();
	}

	public Object getStatus() {
		return status;
	}
}
