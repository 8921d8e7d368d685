/*
 * Tracks which machines from a fixed set are free and which are allocated to a username. It hands
 * out free machines in order and takes them back on release. The full set is fixed at
 * construction, and each machine sits in exactly one of the free set or the used map. The request,
 * release and describe methods all synchronize on the instance, so the two pools always change
 * together.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Maintains the pool of available machines.
 * 
 */
class MachineRegistryImpl implements MachineRegistry {

    private static final Logger LOG = Loggers.getLogger(MachineRegistryImpl.class);
    
    private final Set<MontereyMachine> all;
    private final Set<MontereyMachine> freePool = new LinkedHashSet<MontereyMachine>();
    private final Map<MontereyMachine, String> usedPool = new LinkedHashMap<MontereyMachine, String>();
    
    public MachineRegistryImpl(Collection<MontereyMachine> machines) {
        all = ImmutableSet.copyOf(machines);
        freePool.addAll(all);
        
        // ImmutableSet.copyOf drops repeats, so a set smaller than the input means duplicates. For
        // [a, b, a] the set has 2 entries against 3, and the constructor throws.
        if (all.size() != machines.size()) {
            throw new IllegalArgumentException("Must not have duplicates in machine pool: " +
                    "duplicates="+CollectionsUtils.findDuplicates(machines)+"; all-machines="+machines);
        }
    }
    
    @Override
    public synchronized MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException {
        // Public and non-public machines are not distinguished
        return requestAnyMachine(username);
    }
    
    @Override
    public synchronized MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException {
        if (freePool.isEmpty()) {
            LOG.warning("Request-machine received: username="+username+"; result=<none available>");
            throw new InsufficientResourceException("No available machines");
        }
        
        // Index 0 of the insertion-ordered free set is its oldest entry, because release appends
        // with add. The empty case was rejected above, so there is always an element here.
        MontereyMachine machine = CollectionsUtils.removeAt(freePool, 0);
        usedPool.put(machine, username);
        
        LOG.info("Request-machine received: username="+username+"; result="+machine);
        
        return machine;
    }
    
    @Override
    public synchronized boolean releaseMachine(String username, MontereyMachine machine) {
        // An unknown machine throws. A known but unallocated machine is ignored and returns false.
        // A holder mismatch still frees the machine and returns true.
        if (!all.contains(machine)) {
            LOG.warning("Release-machine received for unknown machine: username="+username+"; machine="+machine);
            throw new IllegalArgumentException("Unknown machine " + machine);
        }
        if (!usedPool.containsKey(machine)) {
            LOG.warning("Release-machine received for unallocated machine (ignoring): username="+username+"; machine="+machine);
            assert freePool.contains(machine) : 
                "machine="+machine+"; username="+username+"; usedPool="+usedPool+"; freePool="+freePool+"; all="+all;
            return false;
        }
        if (!usedPool.get(machine).equals(username)) {
            LOG.warning("Release-machine received with unmatching username (releasing anyway): " +
                    "username="+username+"; current-username="+usedPool.get(machine)+"; machine="+machine);
        }

        usedPool.remove(machine);
        freePool.add(machine);
        return true;
    }

    /**
     * Synchronized so the copied free and used pools come from the same moment.
     */
    synchronized MachineRegistryDump describeAllocation() {
        return new MachineRegistryDump(freePool, usedPool);
    }
}
