/*
 * Callback run by each clouds executive after its mementos change.
 */
package com.soltator.monterey.studio.clouds;

public interface CloudChangeListener {

	public void onChange();
}
