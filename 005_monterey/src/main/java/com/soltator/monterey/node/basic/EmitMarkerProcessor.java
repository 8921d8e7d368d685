/*
 * Handles EMIT_LOGGING control messages by logging the payload's logMessage to the script logger
 * at the payload's level, which defaults to INFO.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;

import java.util.logging.Level;

public class EmitMarkerProcessor extends ControlMessageProcessorForType implements NodeAttachable {
    
    private AbstractNode node;
    
    public EmitMarkerProcessor() {
        super("EMIT_LOGGING");
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            
            String markerValue = props.getProperty("logMessage");
            Level l = BasicRecorder.getLevelProperty(props);
            // mark can be overridden, so subclasses such as the recorder's processor also capture
            // the marker here.
            mark(markerValue, l);
            
            // A message containing THROW raises an exception that the catch below reports through
            // node.error, so it never leaves processMessage. A message containing ERROR is
            // reported directly.
            if (markerValue.contains("THROW")) {
                throw new RuntimeException("Injected error via emit marker message: "+markerValue);
            } else if (markerValue.contains("ERROR")) {
                node.error("Injected error via emit marker message: "+markerValue);
            }
        } catch (Exception e) {
            node.error("Failed to process 'emit marker' message ("+msg+"): "+e, e);
        }
    }
    
    public void mark(String message, Level level) {
        // Builds the log text only when the level is enabled.
        if (Loggers.SCRIPT.isLoggable(level)) {
            Loggers.SCRIPT.log(level, "MARKER AT "+node+": "+message);
        }
    }

    @Override
    public void postDetach(Node node) {
        this.node = null;
    }

    @Override
    public void preAttach(Node node) {
        this.node = (AbstractNode) node;
    }
    
    
}
