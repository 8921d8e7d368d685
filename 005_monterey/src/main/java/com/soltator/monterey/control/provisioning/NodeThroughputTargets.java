/*
 * Keeps one insertion-ordered string property map per application name, created on first request
 * and reused afterwards, and writes a fixed set of throughput figures onto a node record for one
 * application.
 */
package com.soltator.monterey.control.provisioning;

import com.soltator.monterey.control.api.NodeRecord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the target throughput properties, keyed by application name.
 */
public class NodeThroughputTargets {

    Map<String, Map<String,String>> propertiesByApplicationName = new ConcurrentHashMap<String,Map<String,String>>();
    
    public static final String APP_ETRADE_TOB = "net.ezbrokerage.monterey.StockHandler";

    public static final String APP_ETRADE_FULL = "net.ezbrokerage.monterey.StockHandlerFullBroadcast";
    
    public static final String VARIANCE = "variance";

    public static final double DEFAULT_M = 50;
    public static final double DEFAULT_MR = 90;
    public static final double DEFAULT_TP = 70;

    public Map<String,String> forApplication(String appName) {
        // A null name is stored under the empty-string key, so null and the empty name share one
        // map.
        if (appName == null) { appName = "";}
        // reading is not synchronized once an entry exists; only creation is
        Map<String,String> result = propertiesByApplicationName.get(appName);
        if (result != null) return result;
        return forApplicationInternal(appName);
    }

    /**
     * Rechecks under the object's lock before creating, so two threads that both missed in
     * forApplication still end up with the same map.
     */
    public synchronized Map<String,String> forApplicationInternal(String appName) {
        Map<String, String> result = propertiesByApplicationName.get(appName);
        if (result != null) return result;
        
        propertiesByApplicationName.put(appName, result = new LinkedHashMap<String, String>());
        return result;
    }

    public static void putCdmThroughputs(NodeRecord machine, String app, int atLpp, int atMr, int atM, int atTp,double variance) {
        // Keys go in as LPP, MR, M, TP, then the variance key; for example atLpp 120 is stored as
        // the string "120" and variance 0.5 as "0.5".
        Map<String, String> throughputs = new LinkedHashMap<String,String>();
        throughputs.put("LPP", ""+atLpp);
        throughputs.put("MR", ""+atMr);
        throughputs.put("M", ""+atM);
        throughputs.put("TP", ""+atTp);

        throughputs.put(VARIANCE, ""+variance);

        machine.setThroughputForDomain(app, throughputs);
    }
    
}
