import com.soltator.monterey.network.bot.AbstractCdmUserBot;
import com.soltator.monterey.network.bot.BotBehaviour;

import java.util.Random;

/**
 * A bot, run by an LPP's client gateway: at the rate its bot behaviour asks, it sends a request to
 * one of the chat rooms.
 */
public class ${botClassName} extends AbstractCdmUserBot<Object, Object> {

    private static final String[] SAYINGS = { "Hello everyone", "Has anyone got news?", "I agree", "What do you think?" };

    private final Random random = new Random();

    @Override
    public void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<Object> segmentBehaviour, Object appCustomBotParameters) throws InterruptedException {
        String text = botName+": "+SAYINGS[random.nextInt(SAYINGS.length)]+" ("+segmentBehaviour.getSegmentId()+")";
        getContext().sendMediationRequest(botName, segmentBehaviour.getSegmentId(), text);
    }
}
