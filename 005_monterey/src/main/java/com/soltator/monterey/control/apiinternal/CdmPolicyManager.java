package com.soltator.monterey.control.apiinternal;

/**
 * Manages the policies of a network; extended by the network's own policy-manager interface.
 */
public interface CdmPolicyManager {
}
