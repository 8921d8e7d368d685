/*
 * Node roles in the fabric, each mapped to a legacy NodeType, with display labels and routing
 * rules. Conversion back from a legacy type searches the constants and compares each one's
 * toLegacyType result with equals. Because CHANGING converts to a new spare-to-spare changing type
 * on every call, a legacy type matches it only if equals treats the two as equal.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeType;

/**
 * Mapped node types, with display labels, mapping to and from the legacy node types.
 */
public enum Dmn1NodeType {

    LPP(),
    MR(),
    M(),
    TP(),
    SATELLITE_BOT(),
    SPARE(),
    CHANGING(),
    JMS_BROKER(),
    LPP_BACKUP();
    
    /**
     * Constants are searched in declaration order and the first match wins. A null argument throws
     * NullPointerException, and a type with no match throws IllegalArgumentException.
     */
    public static Dmn1NodeType valueOf(NodeType v) {
        if (v == null) throw new NullPointerException("Node type must not be null");
        for (Dmn1NodeType t : values()) {
            if (t.toLegacyType().equals(v)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown Monterey node type: "+v);
    }
    
    private Dmn1NodeType() {
    }
    
    /**
     * Returns the corresponding legacy node type.
     */
    @SuppressWarnings("deprecation")
    public NodeType toLegacyType() {
        switch (this) {
            case LPP: return Dmn1NodeTypes.LPP;
            case MR: return Dmn1NodeTypes.M_ROUTER;
            case M: return Dmn1NodeTypes.MEDIATOR;
            case TP: return Dmn1NodeTypes.T_PROXY;
            case SATELLITE_BOT: return Dmn1NodeTypes.SATELLITE_BOT;
            case SPARE: return Dmn1NodeTypes.SPARE;
            // A fresh changing-type object is built on each call rather than a shared constant.
            case CHANGING: return Dmn1NodeTypes.newChangingType(Dmn1NodeTypes.SPARE, Dmn1NodeTypes.SPARE);
            case JMS_BROKER: return Dmn1NodeTypes.JMS_BROKER;
            case LPP_BACKUP: return Dmn1NodeTypes.LPP_BACKUP;
            default:
                throw new IllegalStateException("Unknown Monterey node type: "+this);
        }
    }

    /**
     * Only M has a long label that differs from its label; for every other constant this gives the
     * same result as getLabel.
     */
    public String getLongLabel() {
        switch(this) {
            case M: 
                return "mediator";
            default:
                return getLabel();
        }
    }

    public String getLabel() {
        switch(this) {
            case SATELLITE_BOT: 
                return "satellite bot";
            case SPARE:
                return "spare";
            case CHANGING:
                return "changing...";
            case JMS_BROKER:
                return "JMS";
            case LPP_BACKUP: 
                return "LPP backup";
            default:
                // LPP, MR, M and TP fall through to their constant names, for example "MR".
                return toString();
        }
    }
    
    public boolean isRouter() {
        if (this == LPP || this == MR || this == TP || this == JMS_BROKER) return true;
        return false;
    }

    /**
     * Tells whether a node of this type may target otherType. The relation is one-way:
     * SATELLITE_BOT may target LPP, but LPP may not target SATELLITE_BOT. MR, TP, SPARE, CHANGING
     * and JMS_BROKER may target nothing.
     */
    public boolean isValidTarget(Dmn1NodeType otherType) {
        switch (this) {
            case LPP: 
                return (otherType == MR || otherType == JMS_BROKER);
            case LPP_BACKUP: 
                return (otherType == MR || otherType == JMS_BROKER);
            case M:
                return (otherType == TP || otherType == JMS_BROKER);
            case SATELLITE_BOT:
                return (otherType == LPP);
            default:
                return false;
        }
    }
}
