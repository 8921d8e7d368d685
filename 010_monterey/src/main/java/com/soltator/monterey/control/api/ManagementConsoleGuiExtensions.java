package com.soltator.monterey.control.api;

/**
 * Marker interface for management console GUI extensions.
 */
public interface ManagementConsoleGuiExtensions {

}
