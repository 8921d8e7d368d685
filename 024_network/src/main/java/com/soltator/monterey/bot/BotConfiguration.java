package com.soltator.monterey.bot;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

/**
 * What the console knows of one bot: its id, the name it is shown with, and the node it runs on.
 */
public class BotConfiguration {

    private final String botId;
    private final String botDisplayName;
    private final boolean isBot;
    private final NodeId address;
    private final NodeRecord nodeRecord;

    /**
     * @param nodeRecord the bot's node, or null if it is not (yet) known
     */
    public BotConfiguration(String botId, String botDisplayName, boolean isBot, NodeId address, NodeRecord nodeRecord) {
        // No argument is checked. Only nodeRecord is documented as possibly null, and getLocation
        // is the one method that allows for that.
        this.botId = botId;
        this.botDisplayName = botDisplayName;
        this.isBot = isBot;
        this.address = address;
        this.nodeRecord = nodeRecord;
    }

    public String getBotId() {
        return botId;
    }

    public String getBotDisplayName() {
        return botDisplayName;
    }

    /** the address of the node the bot runs on */
    public NodeId getAddress() {
        return address;
    }

    public NodeRecord getNodeRecord() {
        return nodeRecord;
    }

    /** the location of the bot's node, or null if its node is not known */
    public MontereyActiveLocation getLocation() {
        return (nodeRecord != null) ? nodeRecord.getMontereyActiveLocation() : null;
    }

    @Override
    public String toString() {
        // Leaves out the node record, so the node's details are not printed.
        return "BotConfiguration(id="+botId+"; name="+botDisplayName+"; isBot="+isBot+"; address="+address+")";
    }
}
