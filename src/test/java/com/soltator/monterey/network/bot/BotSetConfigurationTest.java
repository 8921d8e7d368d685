package com.soltator.monterey.network.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.network.bot.parsing.Unparseable;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.node.api.NodeId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of bot scripts, as the console's bot set evaluates them against its bots and the
 * network's segments: rule order and operators, globs and qualifications, peak against variance,
 * seeded random values, and where unparseable scripts fail.
 */
public class BotSetConfigurationTest {

    private BotSetConfiguration<Object, Object> bots;

    @Before
    public void newBotSet() {
        // Deep stubs let the chained getControlClientTool().getAllSegmentRecords() call be stubbed
        // in one line.
        AbstractDmnControlClientSession session = mock(AbstractDmnControlClientSession.class, RETURNS_DEEP_STUBS);
        // A LinkedHashMap keeps alice before bob.
        Map<String, SegmentRecord> segments = new LinkedHashMap<String, SegmentRecord>();
        segments.put("alice", segment("alice", "Alice", "g1"));
        segments.put("bob", segment("bob", "Bob", "g2"));
        when(session.getControlClientTool().getAllSegmentRecords()).thenReturn(segments);
        bots = new BotSetConfiguration<Object, Object>(session);
        // Three bots, so the "b{1-2}" glob matches b1 and b2 but not c1.
        for (String bot : new String[] {"b1", "b2", "c1"}) {
            bots.addBot(bot, true, mock(NodeId.class), null);
        }
    }

    @Test
    public void rulesApplyInOrderToTheBotsAndSegmentsTheirGlobsMatch() {
        // Rules run top to bottom. b1: rate 10*2 = 20; alice weight 1+2 = 3; bob stays 1. b2: 20-5
        // = 15. c1: 10. For c1, bob in group g2 gets weight 4, and alice's name matches "A*", so
        // 1/2 = 0.5.
        bots.setScriptCandidate(
                "bot \"*\" { rate = 10; segment \"*\" { weight = 1; } }\n"
                + "bot \"b{1-2}\" { rate *= 2; segment \"alice\" { weight += 2; } }\n"
                + "bot b2 { mean -= 5; }\n"
                + "bot \"c*\" { segment \"*\" [groups=\"g2\"] { weight = 4; } segment \"*\" [name=\"A*\"] { weight /= 2; } }\n", null);

        assertEquals(20, candidate("b1").getMeanRateMsgsPerSec(), 0);
        assertEquals(15, candidate("b2").getMeanRateMsgsPerSec(), 0);
        assertEquals(10, candidate("c1").getMeanRateMsgsPerSec(), 0);
        assertEquals(3, candidate("b1").getSegmentBehaviour("alice").getRelativeWeight(), 0);
        assertEquals(1, candidate("b1").getSegmentBehaviour("bob").getRelativeWeight(), 0);
        assertEquals(0.5, candidate("c1").getSegmentBehaviour("alice").getRelativeWeight(), 0);
        assertEquals(4, candidate("c1").getSegmentBehaviour("bob").getRelativeWeight(), 0);
    }

    @Test
    public void botsMatchedByNoRuleStayOffAndGeographyNeedsALocation() {
        // b2 and c1 match only the geography rule. They were added with no location, so even "*"
        // does not match them, and they stay inactive.
        bots.setScriptCandidate("bot \"b1\" { rate = 5; }\nbot \"*\" [geography=\"*\"] { rate = 7; }", null);
        assertEquals(5, candidate("b1").getMeanRateMsgsPerSec(), 0);
        assertFalse(candidate("b2").isActive());
        assertFalse(candidate("c1").isActive());
    }

    @Test
    public void peakIsKeptAsTheMeanUnderTheVarianceInForce() {
        // b1: peak 30 under amplitude 0.5 gives mean 30/1.5 = 20; period 1m 30s = 90000 ms, offset
        // 10000 ms. b2: peak comes before the variance and becomes the mean, and the default
        // period is 60000 ms with offset 0. c1: an unknown variance falls back to constant.
        bots.setScriptCandidate("bot b1 { variance = sin(amplitude=0.5, period=1m 30s, offset=10s); peak = 30; }\n"
                + "bot b2 { peak = 30; variance = sin(amplitude=0.5); }\n"
                + "bot c1 { variance = nosuchvariance; rate = 3; }", null);

        assertEquals(20, candidate("b1").getMeanRateMsgsPerSec(), 1e-9);
        assertEquals(30, candidate("b1").getPeakRateMsgsPerSec(), 1e-9);
        assertEquals(new BotVarianceSinusoidal(0.5, 90000, 10000), candidate("b1").getVariance());
        // set before the variance, the peak was taken as the mean
        assertEquals(30, candidate("b2").getMeanRateMsgsPerSec(), 1e-9);
        assertEquals(new BotVarianceSinusoidal(0.5, 60000, 0), candidate("b2").getVariance());
        assertEquals(BotVarianceConstant.INSTANCE, candidate("c1").getVariance());
    }

    @Test
    public void seededRandomValuesRepeatAndFollowTheirScope() {
        // RANDOM[instance] draws per bot, so b1 and b2 differ. RANDOM[FIXED] gives a factor of 1
        // to 2 on the peak, so the mean lies in 10..40. The trailing space forces a reparse, and
        // the seed repeats the values.
        String script = "randomizeSeed 42;\nbot \"*\" { rate = RANDOM[instance](10,20); peak *= RANDOM[FIXED](1,2); }";
        bots.setScriptCandidate(script, null);
        double b1 = candidate("b1").getMeanRateMsgsPerSec();
        double b2 = candidate("b2").getMeanRateMsgsPerSec();
        bots.setScriptCandidate(script + " ", null);
        assertEquals(b1, candidate("b1").getMeanRateMsgsPerSec(), 0);
        assertEquals(b2, candidate("b2").getMeanRateMsgsPerSec(), 0);
        assertTrue(b1 != b2);
        assertTrue(b1 >= 10 && b1 <= 40);
    }

    @Test
    public void unparseableScriptsSayWhereAndLeaveTheBehaviourAsItWas() {
        bots.setScriptCandidate("bot \"*\" { rate = 5; }", null);
        // The ranges are character indexes into the script: 10..14 is "speed", and the stray "}"
        // is at 22.
        assertWithRange("bot \"*\" { speed = 5; }", "Mismatched token", 10, 14);
        assertWithRange("bot \"*\" { rate = 5; } }", "Extraneous '[@15,22:22='}',<50>,1:22]'", 21, 22);
        try {
            // A character the lexer cannot read gives an Unparseable with no range.
            BotSetConfiguration.parseBehaviourDefinition("bot \"*\" { rate = 5; } #");
            fail("unknown character accepted");
        } catch (Unparseable e) {
            assertFalse(e instanceof Unparseable.WithRange);
            assertEquals("Incompatible token", e.getMessage());
        }
        try {
            // A refused script is still kept as the candidate text, while the behaviours keep the
            // last parsed values.
            bots.setScriptCandidate("bot \"*\" { rate = 5 ", null);
            fail("unfinished script accepted");
        } catch (Unparseable e) {
            // refused
        }
        assertEquals(5, candidate("b1").getMeanRateMsgsPerSec(), 0);
        assertEquals("bot \"*\" { rate = 5 ", bots.getScriptCandidate());
        // An unknown bot name gives null.
        assertNull(bots.getBotBehaviourCandidate("nosuchbot"));
    }

    private void assertWithRange(String script, String message, int start, int end) {
        try {
            BotSetConfiguration.parseBehaviourDefinition(script);
            fail("unparseable script accepted: " + script);
        } catch (Unparseable.WithRange e) {
            assertEquals(message, e.getMessage());
            assertEquals(start, e.getStartIndex());
            assertEquals(end, e.getEndIndex());
        }
    }

    private BotBehaviour<Object, Object> candidate(String bot) {
        return bots.getBotBehaviourCandidate(bot);
    }

    private static SegmentRecord segment(String id, String name, String tag) {
        BasicSegmentRecord result = new BasicSegmentRecord(id);
        result.setName(name);
        result.setTags(new HashSet<String>(Collections.singleton(tag)));
        return result;
    }
}
