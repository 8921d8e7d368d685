/*
 * Holds a snapshot of the registry's allocation for the describe request: the free machines, and
 * each used machine mapped to the username holding it. The constructor copies both into Guava
 * immutable collections, so later registry changes never show in it.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

public class MachineRegistryDump {

    private Collection<MontereyMachine> freePool;
    private Map<MontereyMachine, String> usedPool;
    
    public MachineRegistryDump(Collection<MontereyMachine> freePool, Map<MontereyMachine, String> usedPool) {
        this.freePool = ImmutableList.copyOf(freePool);
        this.usedPool = ImmutableMap.copyOf(usedPool);
    }
    
    public Collection<MontereyMachine> getFreePool() {
        return freePool;
    }
    
    public Map<MontereyMachine, String> getUsedPool() {
        return usedPool;
    }
}
