/*
 * Defines node types identified by a string id: a shared SPARE constant, and a private "changing"
 * subtype whose id records a transition between two types. Equality and hashing use only the id,
 * never the display abbreviation.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

public class BasicNodeTypes {

    public static final NodeType SPARE = new NodeTypeString("spare");
    
    /**
     * A record with no node type also counts as spare.
     */
    public static boolean isSpare(NodeRecord r) {
        return (r.getNodeType()==null || r.getNodeType().equals(SPARE));
    }

    /**
     * For example, lastType null and nextType SPARE give the id "changing(->spare)". The types are
     * rendered through toString, which is their display abbreviation.
     */
    public static NodeType newChangingType(@Nullable NodeType lastType, @NonNull NodeType nextType) {
        return new ChangingNodeTypeString(lastType, nextType);
    }
    
    /**
     * Tests the class, not the id, so a plain NodeTypeString whose id happens to read
     * "changing(...)" is not reported as changing.
     */
    public static boolean isChangingType(NodeType type) {
        return (type instanceof ChangingNodeTypeString);
    }
    
    public static class NodeTypeString implements NodeType {
        private final String id;
        private final String displayAbbr;
        
        public NodeTypeString(String id, String displayAbbr) {
            this.id = id;
            this.displayAbbr = displayAbbr;
        }

        public NodeTypeString(String id) {
            this(id, id);
        }
        
        public String getTypeId() {
            return id;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Any NodeTypeString, including the changing subclass, equals another with the same
            // id, whatever their display abbreviations.
            if (obj instanceof NodeTypeString) {
                if (id.equals(((NodeTypeString)obj).getTypeId()))
                    return true;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return id.hashCode();
        }
        
        public String getDisplayAbbr() {
            return displayAbbr;
        }
        
        @Override
        public String toString() {
            return displayAbbr;
        }
    }

    private static class ChangingNodeTypeString extends NodeTypeString {
        public ChangingNodeTypeString(@Nullable NodeType lastType, @NonNull NodeType nextType) {
            super("changing("+(lastType!=null ? lastType : "")+"->"+nextType+")");
        }
    }
}
