/*
 * Adds the dmn1 node types on top of the basic ones and answers questions about them. Each type is
 * a constant. The is* checks come in two overloads, one reading the type from a NodeRecord and one
 * taking the type itself, and both compare by equals against the constant. getIndex turns a type
 * or record into a sort position, isAnyRouter and isCoreCdm group types, and isValidInputForRouter
 * encodes which types may feed which routers.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.node.api.NodeType;

public class Dmn1NodeTypes extends BasicNodeTypes {
    public static NodeType MEDIATOR = new NodeTypeString("dmn1.M", "M");
    public static NodeType LPP = new NodeTypeString("dmn1.LPP", "LPP");
    public static NodeType M_ROUTER = new NodeTypeString("dmn1.MR", "MR");
    public static NodeType T_PROXY = new NodeTypeString("dmn1.TP", "TP");
    public static NodeType SATELLITE_BOT = new NodeTypeString("dmn1.SATELLITE_BOT", "Satellite Bot");
    public static NodeType JMS_BROKER = new NodeTypeString("dmn1.JMS_BROKER", "JMS broker");
    public static NodeType LPP_BACKUP = new NodeTypeString("dmn1.LPP_BACKUP", "LPP backup");

    /**
     * The record overloads call nr.getNodeType(), so nr itself must not be null.
     */
    public static boolean isMediator(NodeRecord nr) {
        return MEDIATOR.equals(nr.getNodeType());
    }
    public static boolean isLpp(NodeRecord nr) {
        return LPP.equals( nr.getNodeType());
    }
    public static boolean isMRouter(NodeRecord nr) {
        return M_ROUTER.equals( nr.getNodeType());
    }
    public static boolean isTProxy(NodeRecord nr) {
        return T_PROXY.equals( nr.getNodeType());
    }
    public static boolean isSatelliteLpp(NodeRecord nr) {
        return SATELLITE_BOT.equals( nr.getNodeType());
    }
    public static boolean isJmsBroker(NodeRecord nr) {
        return JMS_BROKER.equals( nr.getNodeType());
    }
    public static boolean isMediator(NodeType nr) {
        return MEDIATOR.equals(nr);
    }

    public static boolean isLpp(NodeType nr) {
        return LPP.equals(nr);
    }

    public static boolean isMRouter(NodeType nr) {
        return M_ROUTER.equals( nr);
    }

    public static boolean isTProxy(NodeType nr) {
        return T_PROXY.equals( nr);
    }

    public static boolean isSatelliteLpp(NodeType nr) {
        return SATELLITE_BOT.equals( nr);
    }

    public static boolean isJmsBroker(NodeType nr) {
        return JMS_BROKER.equals( nr);
    }

    /**
     * Returns a sort index for the given type, or -1 if it is not a known dmn1 type.
     */
    public static int getIndex(NodeType targetType) {
        // Positions run LPP 1, MR 2, M 3 and TP 4, the same order as coreFourTypes, then satellite
        // bot 5 and JMS broker 6; LPP_BACKUP falls through to -1.
        if (LPP.equals(targetType)) {
            return 1;
        } else if (M_ROUTER.equals(targetType)) {
            return 2;
        } else if (MEDIATOR.equals(targetType)) {
            return 3;
        } else if (T_PROXY.equals(targetType)) {
            return 4;
        } else if (SATELLITE_BOT.equals(targetType)) {
            return 5;
        } else if (JMS_BROKER.equals(targetType)) {
            return 6;
        } else {
            return -1;
        }
    }
    public static int getIndex(NodeRecord nr) {
        NodeType status = nr.getNodeType();
        // A record with no type, or one that isSpare reports as spare, gets 0 and sorts before
        // every known type; otherwise the type's own index is used, e.g. an M_ROUTER record gives
        // 2.
        if (status == null || isSpare(nr)) {
            return 0;
        }
        return getIndex(status);
    }
    
    public static boolean isSpare(NodeType status) {
        // A null type counts as spare, the same rule isOfType applies when it substitutes SPARE
        // for null.
        if ((status==null) || SPARE.equals(status)) {
            return true;
        }
        return false;
    }

    public static boolean isAnyRouter(NodeRecord nid) {
        return (isMRouter(nid) || isTProxy(nid) || isJmsBroker(nid));
    }
    
    public static boolean isCoreCdm(NodeRecord nid) {
        // Five types count as core, and SATELLITE_BOT and LPP_BACKUP are not among them;
        // isAnyRouter is the subset of MR, TP and JMS broker.
        return (isMRouter(nid) || isTProxy(nid) || isLpp(nid) || isMediator(nid) || isJmsBroker(nid));
    }

    /**
     * Returns true for allowed, false for not allowed and null for 'don't know'
     */
    public static Boolean isValidInputForRouter(NodeType input, NodeType router) {
        // router.equals is called first, so router must not be null, and input must be non-null
        // when router is MR, TP or JMS broker. SPARE and MEDIATOR routers reject every input,
        // while other types such as LPP give null, and unboxing that null directly throws
        // NullPointerException. Example: MEDIATOR into JMS_BROKER gives true, LPP into T_PROXY
        // gives false.
        if (router.equals(SPARE))
            return false;
        if (router.equals(M_ROUTER)) {
            // M routers can only have LPPs feeding into them
            return (input.equals(LPP));
        } else if (router.equals(T_PROXY)) {
            // T proxies can only have Ms feeding into them
            return (input.equals(MEDIATOR));
        } else if (router.equals(JMS_BROKER)) {
            // JMS Brokers can only have LPPs or Ms feeding into them
            return (input.equals(LPP) || input.equals(MEDIATOR));
        } else if (router.equals(MEDIATOR)) {
            return false;
        }
        return null;
    }
    
    public static NodeType[] coreFourTypes() {
        // Builds a new array on each call, in the order of getIndex positions 1 to 4.
        return new NodeType[] { LPP, M_ROUTER, MEDIATOR, T_PROXY};
    }

    public static boolean isOfType(NodeRecord nr, NodeType statusType) {
        // Mapping a null type to SPARE keeps isSameType from calling equals on null.
        return isSameType((nr.getNodeType()==null) ? SPARE : nr.getNodeType(), statusType);
    }

    public static boolean isSameType(NodeType nodeStatusType, NodeType targetStatusType) {
        return nodeStatusType.equals(targetStatusType);
    }
}
