/*
 * Holds the fixed parameters for registering one lpp node with an mr node at a location. The
 * constructor rejects a null lpp or mr, or the two being equal, and sets the workrate reporting
 * period to 1000 with a variance of 100.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

final class RegisterLppProceduralConfiguration {

    public final NodeId lpp;
    public final NodeId mr;
    public final long workrateReportingPeriod;
    public final long workrateReportingPeriodVariance;
    public final MontereyActiveLocation location;
    public final String creationUid;

    RegisterLppProceduralConfiguration(NodeId lpp, NodeId mr, MontereyActiveLocation location, String creationUid) {
        this.lpp = lpp;
        this.mr = mr;
        this.location = location;
        this.creationUid = creationUid;
        // These are constants rather than constructor arguments; no unit is stated here.
        this.workrateReportingPeriod = 1000;
        this.workrateReportingPeriodVariance = 100;

        if (lpp == null || mr == null) throw new NullPointerException("Must not be null: lpp="+lpp+"; mr="+mr);
        if (lpp.equals(mr)) throw new IllegalArgumentException("Must not be equal: lpp="+lpp+"; mr="+mr);
    }
    
    @Override
    public String toString() {
        return
                "lpp="+lpp +
                "; location="+location +
                "; creationUid="+creationUid +
                "; mr="+mr;
    }
}
