package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Combines a node's recent workrate reports, newest first, into one report spanning a fixed
 * period.
 */
public class WorkrateRoller {

    private static final Logger LOG = Loggers.getLogger(WorkrateRoller.class);
    
    private long period;
    /** build a roller for the given period */
    public WorkrateRoller(long period) {
        this.period = period;
    }
    
    private static final Collection<Class<? extends WorkrateItem>> unrollableWorkrateItemClassesLogged = Collections.synchronizedSet(new HashSet<Class<? extends WorkrateItem>>());
    
    /** creates a workrate report covering our period which rolls up the given reports which are presumed from the most recent down.
     * the result will have the same source, and most recent time and receipt time as of the most recent input report. */
    public WorkrateReport makeRollUp(List<WorkrateReport> recentNodeWorkrates) {
        // No input gives a null result rather than an empty report.
        if (recentNodeWorkrates==null || recentNodeWorkrates.isEmpty()) return null;
        
        WorkrateReport first = recentNodeWorkrates.get(0);
        BasicWorkrateReport result = new BasicWorkrateReport(first.getReportTime(), period, first.getSourceNodeAddress());
        result.setReportReceiptTime(first.getReportReceiptTime());
        long totalDurationSoFar = 0;
        for (WorkrateReport r : recentNodeWorkrates) {
            long thisActualDuration = r.getReportPeriodDuration();
            // Reports with no duration are skipped so they cannot cause a division by zero in the
            // scale factors below.
            if (thisActualDuration<=0) continue;
            long durationBeforeThis = totalDurationSoFar;
            long thisTargetDuration = thisActualDuration;
            totalDurationSoFar += thisTargetDuration;
            // Clips the last report used: for period 60 and durations 40 then 30, the second
            // report counts for only 20.
            if (totalDurationSoFar>period) {
                // this item overruns the period; truncate
                thisTargetDuration -= totalDurationSoFar-period;
                totalDurationSoFar = period;
            }
            
            // The first report with a positive duration sets the item set of the result. Its
            // copies are scaled to the full period, so durations 40 and 60 give a factor of 1.5.
            if (durationBeforeThis==0) {
                // first item
                thisTargetDuration = period;
                // scale each copy to the full period before adding it
                for (WorkrateItem ni : r) {
                    if (!(ni instanceof WorkrateItem.WorkrateItemToRollable)) {
                        // Each class is logged only once per JVM because the set is static; a null
                        // item is logged at WARNING, a known class only at FINE.
                        if (unrollableWorkrateItemClassesLogged.add(ni!=null ? ni.getClass() : null)) {
                            Level level;
                            if (ni==null)
                                level = Level.WARNING;
                            else
                                level = Level.FINE;
                            LOG.log(level, "cannot include "+ni+" in rollable copy; ignoring");
                        }
                        continue;
                    }
                    WorkrateItem.WorkrateItemRollable ri = ((WorkrateItem.WorkrateItemToRollable) ni).createRollableCopy();
                    ri.scale( 1.0d * thisTargetDuration / thisActualDuration );
                    result.addItem(ri);
                }
                
            } else {
                // add to then-current
                for (WorkrateItem ni : r) {
                    // Items whose name the newest report lacks are dropped; the first report
                    // decides which items appear.
                    WorkrateItem.WorkrateItemRollable ri = (WorkrateItem.WorkrateItemRollable) result.getWorkrateItem(ni.getName());
                    if (ri==null) {
                        // not present in the rollup
                        continue;
                    }
                    if (!(ni instanceof WorkrateItem.WorkrateItemToRollable)) {
                        if (unrollableWorkrateItemClassesLogged.add(ni!=null ? ni.getClass() : null)) {
                            Level level;
                            if (ni==null)
                                level = Level.WARNING;
                            else
                                level = Level.FINE;
                            LOG.log(level, "cannot include "+ni+" in rollable copy; ignoring");
                        }
                        continue;
                    }
                    ni = ((WorkrateItem.WorkrateItemToRollable) ni).createRollableCopy();
                    ((WorkrateItem.WorkrateItemRollable) ni).scale( 1.0d * period / thisActualDuration );
                    // Each older copy is scaled to the full period and then weighted by its share
                    // of the period. For 40 then 20 of 60, the newest gets weight 2/3 and the
                    // older 1/3.
                    ri.merge(ni, 1.0d * thisTargetDuration / period);                    
                }
            }
            
            // Stops once the period is covered, so older reports are never read.
            if (totalDurationSoFar>=period) break;
        }

        if (LOG.isLoggable(Level.FINER)) LOG.finer("Made workrate item =====================================\n"+result+
                "\n---------------- from ---------------------------\n"+recentNodeWorkrates+
                "\n===========================================================================");
        
        return result;
    }

    /** whether a report delivered at the given other time is expired with respect to the given most recent receipt
     * @param mostRecentReceiptTime
     * @param candidateReceiptTime
     * @return true if the candidate is more than one period older than the most recent receipt
     */
    public boolean canExpire(long mostRecentReceiptTime, long candidateReceiptTime) {
        // Strictly greater: a report exactly one period older is kept.
        if (mostRecentReceiptTime-candidateReceiptTime > period) {
            return true;
        }
        return false;
    }
    
}
