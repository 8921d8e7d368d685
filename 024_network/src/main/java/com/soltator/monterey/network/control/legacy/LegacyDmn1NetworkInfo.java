/*
 * Extends the CDM network info contract with dmn1 queries: active locations, active migrations by
 * guid, active transitions per node, node types, users per node and the backups of a node. It also
 * runs work under a lock identified by a name and a key, and the MutexScope passed with the work
 * selects how the lock treats reentry.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.util.Collection;
import java.util.Map;

public interface LegacyDmn1NetworkInfo extends LegacyCdmNetworkInfo {
    public Collection<MontereyActiveLocation> getActiveLocations();
    
    public boolean hasActiveMigration(String guid);
    
    public boolean hasActiveTransition(NodeId node);

    
    public static interface MutexScope {}
    public static class BasicMutexScope implements MutexScope {
        /**
         * The constructor is private, so the three constants below are the only BasicMutexScope
         * instances.
         */
        private BasicMutexScope(boolean canBeReEntrant, boolean mustBeReEntrant, boolean waitIfReEntrant) {
            this.canBeReEntrant = canBeReEntrant;
            this.mustBeReEntrant = mustBeReEntrant;
            this.waitIfReEntrant = waitIfReEntrant;
        }
        public final boolean canBeReEntrant;
        public final boolean mustBeReEntrant;
        public final boolean waitIfReEntrant;
        
        /**
         * All three leave mustBeReEntrant false; they differ in whether reentry is allowed and, if
         * it is, whether it waits. GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT is declared as MutexScope,
         * so reading its flags needs a cast to BasicMutexScope.
         */
        public static final BasicMutexScope GLOBAL_LOCK_REENTRANCY_MUST_WAIT = new BasicMutexScope(true, false, true);
        public static final MutexScope GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT = new BasicMutexScope(true, false, false);
        public static final BasicMutexScope GLOBAL_LOCK_NOT_REENTRANT = new BasicMutexScope(false, false, false);
    }

    /**
     * Executes the given runnable in the context of a mutex of the given name and key.
     * @param lockName
     * @param lockKey
     * @param runnable when it is safe to proceed 
     */
    public void runTransactionWithLockOnScope(String lockName, Object lockKey, MutexScope scope, Runnable runnable);
    
    public NodeType getType(NodeId nodeId);
    
    public Map<NodeId, Map<String, Boolean>> getAllUsers();

    public Collection<NodeId> getBackupsOf(NodeId nodeId);

}
