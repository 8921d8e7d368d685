import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;

import java.io.Serializable;

/**
 * A chat room per segment: a message is added to the room and broadcast to everyone in the
 * segment; an empty message asks for the room, which is sent back to the sender.
 */
public class ${segmentServiceClassName} implements MediationSegmentService {

    /**
     * Named (as a component) in the deployment descriptor: makes the service of each segment.
     */
    public static class Factory implements MediationSegmentServiceFactory {
        @Override
        public MediationSegmentService newSegmentService(String segment) {
            return new ${segmentServiceClassName}();
        }

        @Override
        public SegmentStateBackup newSegmentBackup(String segment) {
            return null;
        }
    }

    private SegmentServiceContext context;
    private ChatRoom room;

    @Override
    public void initialize(SegmentServiceContext context, Object stateToResume) {
        this.context = context;
        // Resuming from the room that shutdown returned keeps its messages; any other state starts
        // an empty room.
        if (stateToResume instanceof ChatRoom)
            room = (ChatRoom) stateToResume;
        else
            room = new ChatRoom(context.getSegment());
    }

    @Override
    public void doMediation(SenderReference senderRef, Object data) {
        // Every request must be a String; any other data fails this cast.
        String msg = (String) data;
        // An empty string is the gateway's read request. Posted messages are never empty, since
        // the web server puts the user's name in front of them.
        if (msg.length() > 0) {
            room.addNewMessage(msg);
            context.broadcast(msg);
        } else {
            // Only the sender gets the room, as a private reply that the gateway matches to its
            // waiting request.
            context.send(senderRef, room);
        }
    }

    @Override
    public Serializable shutdown() {
        // The room is returned as the segment's state to resume with.
        return room;
    }
}
