/*
 * Wraps a string as an immutable, serializable source identifier whose equality, hash, text form
 * and construction string all come from that string. This lets an identifier be rebuilt from its
 * construction string or from a segment name.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class SourceId implements StringConstructible, Serializable {

    private static final long serialVersionUID = 2688258263687268557L;
    
    /**
     * Builds "lpp-", then a random part from StringUtils.makeRandomId(4), then "-" and the node
     * id, so calls for the same node can yield different ids.
     */
    public static SourceId fromLpp(NodeId val) {
        return new SourceId("lpp-"+StringUtils.makeRandomId(4)+"-"+val.toString());
    }
    
    public static SourceId fromSegment(String segment) {
        return new SourceId(segment);
    }
    
    public static String toSegment(SourceId destination) {
        return destination.val;
    }

    private final String val;
    
    public SourceId(String val) {
        this.val = val;
    }

    @Override
    public String toString() {
        return val;
    }
    
    @Override
    public String getConstructionString() {
        return val;
    }

    @Override
    public int hashCode() {
        return val.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the wrapped strings, so two separately built instances with equal text are
        // equal.
        if (obj instanceof SourceId && val.equals(((SourceId) obj).val)) {
            return true;
        } else {
            return false;
        }
    }
}
