/*
 * Records four int migration counts, incoming and outgoing, initiated and completed, under a
 * workrate item name. The public constructor uses the fixed name MigrationWorkrate. The nested
 * segment subclass formats the name with the segment after a colon, and recovers the segment by
 * cutting the name at the position after the format's colon.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

import java.text.MessageFormat;

public class MigrationWorkrateItem extends BasicWorkrateItem {

    private static final long serialVersionUID = 2091519929357358350L;
    
    private static final String NAME = "MigrationWorkrate";
    
    private int incomingMigrationsInitiated;
    private int outgoingMigrationsInitiated;
    private int incomingMigrationsCompleted;
    private int outgoingMigrationsCompleted;
    
    /**
     * Every count stays 0.
     */
    public MigrationWorkrateItem() {
    }

    public MigrationWorkrateItem(int incomingMigrationsInitiated, int outgoingMigrationsInitiated,
            int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
        this(NAME, incomingMigrationsInitiated, outgoingMigrationsInitiated, incomingMigrationsCompleted, outgoingMigrationsCompleted);
    }

    /**
     * Lets the segment subclass supply its own name while sharing the count fields.
     */
    protected MigrationWorkrateItem(String name, int incomingMigrationsInitiated, int outgoingMigrationsInitiated,
            int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
        super(name);
        this.incomingMigrationsInitiated = incomingMigrationsInitiated;
        this.outgoingMigrationsInitiated = outgoingMigrationsInitiated;
        this.incomingMigrationsCompleted = incomingMigrationsCompleted;
        this.outgoingMigrationsCompleted = outgoingMigrationsCompleted;
    }

    public int getIncomingMigrationsInitiated() {
        return incomingMigrationsInitiated;
    }

    public int getOutgoingMigrationsInitiated() {
        return outgoingMigrationsInitiated;
    }

    public int getIncomingMigrationsCompleted() {
        return incomingMigrationsCompleted;
    }

    public int getOutgoingMigrationsCompleted() {
        return outgoingMigrationsCompleted;
    }

    @Override
    public String toString() {
        // Prints both incoming counts before the outgoing ones, which is not the constructor's
        // argument order, and ends with a trailing comma and space.
        StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("] ");
        buf.append(incomingMigrationsInitiated).append(" incoming migrations initiated, ");
        buf.append(incomingMigrationsCompleted).append(" incoming migrations completed, ");
        buf.append(outgoingMigrationsInitiated).append(" outgoing migrations initiated, ");
        buf.append(outgoingMigrationsCompleted).append(" outgoing migrations completed, ");

        return buf.toString();
    }
    
    public static class SegmentMigrationWorkrateItem extends MigrationWorkrateItem {

        private static final long serialVersionUID = -7806842884200028391L;
        
        private static final String NAME_FORMAT = "SegmentMigrationWorkrate:{0}";
        
        public SegmentMigrationWorkrateItem() {
        }

        public SegmentMigrationWorkrateItem(String segmentName, int incomingMigrationsInitiated, int outgoingMigrationsInitiated,
                int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
            super(MessageFormat.format(NAME_FORMAT, segmentName), incomingMigrationsInitiated, outgoingMigrationsInitiated, incomingMigrationsCompleted, outgoingMigrationsCompleted);
        }
        
        /**
         * The cut position is one past the first colon in NAME_FORMAT, which is 25, so
         * "SegmentMigrationWorkrate:alpha" yields "alpha". A colon inside the segment name stays
         * in the result, because only the format's colon is counted.
         */
        public String getSegmentName() {
            int prefixLength = NAME_FORMAT.indexOf(':')+1;
            return getName().substring(prefixLength);
        }
    }
}
