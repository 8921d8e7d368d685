package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.MessageProcessor;

/**
 * Control-message processor that orchestrates segment handovers.
 * 
 * @see HandoverControlProcessorForPubSub
 */
interface HandoverControlProcessor extends MessageProcessor.ControlMessageProcessor{

    /**
     * Create a new handover.
     */
    Transition createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor);
    
    /**
     * Remove handover from list of active transitions
     */
    void onHandoverComplete(String id);

}
