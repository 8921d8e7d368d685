import com.soltator.monterey.network.bot.AbstractCdmUserBot;
import com.soltator.monterey.network.bot.BotBehaviour;

/**
 * A bot, run by an LPP's client gateway: at the rate its bot behaviour asks, it sends a request to
 * one of the segments.
 */
public class ${botClassName} extends AbstractCdmUserBot<Object, Object> {

    // This is called for each request the bot behaviour schedules; the segment id says which
    // segment to send to.
    @Override
    public void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<Object> segmentBehaviour, Object appCustomBotParameters) throws InterruptedException {
        // TODO send the bot's request, e.g.
        // getContext().sendMediationRequest(botName, segmentBehaviour.getSegmentId(), "hello");
    }
}
