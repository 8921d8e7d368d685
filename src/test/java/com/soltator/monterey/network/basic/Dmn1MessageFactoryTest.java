package com.soltator.monterey.network.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.util.javalang.JarUrlUtils;

import org.junit.Test;

/**
 * Resilience replies are routed by the header their destination reads: a segment header for a
 * mediator, the destination address header for an LPP.
 */
public class Dmn1MessageFactoryTest {

    @Test
    public void wrongNodeReplyToAnLppIsRoutedByItsAddress() {
        SourceId lpp = new SourceId("lpp-abcd-node1");
        // A reply to an LPP carries the LPP's id, in default class-loading form, in the
        // destination address header and carries no segment header.
        Message msg = Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToLpp(SourceId.fromSegment("alice"), lpp, "route1");
        assertEquals(JarUrlUtils.toStringUsingDefaultClassloadingContext(lpp), msg.getHeader(Dmn1MessageFactory.DESTINATION_ADDRESS_HEADER));
        assertNull(msg.getHeader(Dmn1MessageFactory.SEGMENT_HEADER));
    }
}
