package com.soltator.monterey.control.rtt;

import java.util.Collections;
import java.util.List;

/**
 * @deprecated
 */
@Deprecated
public class RttReportAnalysis {
    public double max = -Long.MAX_VALUE;
    public double min = Long.MAX_VALUE;
    public int total = 0;
    public double mean = 0;
    public double stddev = Double.NaN;


    public double es01 = 0; //expectation of the sample tail beyond the 90th percentile
    public double p50 = Double.NaN;
    public double p75 = Double.NaN;
    public double p90 = Double.NaN;
    public double p99 = Double.NaN;
    public double p999 = Double.NaN; //like p99 but .999


    /**
     * Sorts the caller's list in place; an empty list leaves total 0 and every default, so
     * toString reports "no samples".
     */
    RttReportAnalysis(List<MessageRtt> rtts) {
        if (rtts.size() == 0) return;
        
        this.total = rtts.size(); 

        Collections.sort(rtts, new MessageRtt.RttComparator());
        this.min = rtts.get(0).getTripTimeMillisDouble();
        this.max = rtts.get(total-1).getTripTimeMillisDouble();

        for (MessageRtt sample : rtts) {
            this.mean += sample.getTripTimeMillisDouble();
        }
        this.mean /= total;

        // With one sample only min, max and mean are set; stddev, percentiles and es01 stay at
        // their defaults.
        if (total <=1) return;
        
        //Sum of squared differences from the mean
        double sumSquareDiffs = 0;
        for (MessageRtt sample : rtts) {
            sumSquareDiffs += Math.pow(sample.getTripTimeMillisDouble() - this.mean, 2);
        }
        //Calculate stddev
        this.stddev = Math.sqrt(sumSquareDiffs/(total-1));

        
        //Calculate percentiles
        this.p50 = rtts.get(Math.min((int)Math.ceil(total*0.5)-1, total-1)).getTripTimeMillisDouble();
        this.p75 = rtts.get(Math.min((int)Math.ceil(total*0.75)-1, total-1)).getTripTimeMillisDouble();
        this.p90 = rtts.get(Math.min((int)Math.ceil(total*0.90)-1, total-1)).getTripTimeMillisDouble();
        this.p99 = rtts.get(Math.min((int)Math.ceil(total*0.99)-1, total-1)).getTripTimeMillisDouble();
        this.p999 = rtts.get(Math.min((int)Math.ceil(total*0.999)-1, total-1)).getTripTimeMillisDouble();

        //Calculate 10% es
        int c = 0;
        // Averages the samples after the p90 index to the end, e.g. total 10 averages only index 9;
        // the list is never empty because the start is capped at total minus one.
        for (MessageRtt sample : 
            rtts.subList(Math.min((int)Math.ceil((total*0.9)), total-1), total)) {
            this.es01 += sample.getTripTimeMillisDouble();
            c++;
        }
        this.es01 /= c;
    }
    
    public String toString() {
        if (total == 0) return "no samples";
        
        StringBuilder s = new StringBuilder();
        s.append("count="+total
                +" min="+min
                +" mean="+mean
                +" max="+max
                +" stddev="+stddev
                +" p50="+p50
                +" p75="+p75
                +" p90="+p90
                +" es0.1="+es01
                +" p99="+p99
                +" p99.9="+p999
            );
        return s.toString();
    }
    
}
