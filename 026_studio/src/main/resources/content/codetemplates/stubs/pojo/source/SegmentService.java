import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;

import java.io.Serializable;

/**
 * The segment service: one instance serves each segment, on the mediator that holds it.
 */
public class ${segmentServiceClassName} implements MediationSegmentService {

    /**
     * Named (as a component) in the deployment descriptor: makes the service of each segment.
     */
    public static class Factory implements MediationSegmentServiceFactory {
        @Override
        public MediationSegmentService newSegmentService(String segment) {
            // Each segment gets a new instance; the segment name is not used here.
            return new ${segmentServiceClassName}();
        }

        @Override
        public SegmentStateBackup newSegmentBackup(String segment) {
            // TODO return a backup of the segment's state for resilience, if wanted
            return null;
        }
    }

    private SegmentServiceContext context;

    @Override
    public void initialize(SegmentServiceContext context, Object stateToResume) {
        // Kept so doMediation can reply to a sender or broadcast to the segment's clients.
        this.context = context;
        // TODO resume from stateToResume, which is what shutdown returned when the segment moved here
    }

    @Override
    public void doMediation(SenderReference senderRef, Object data) {
        // TODO handle a request of a client; reply with context.send(senderRef, ...),
        // or tell every client of the segment with context.broadcast(...)
    }

    @Override
    public Serializable shutdown() {
        // TODO return the segment's state, handed to initialize where the segment moves to
        return null;
    }
}
