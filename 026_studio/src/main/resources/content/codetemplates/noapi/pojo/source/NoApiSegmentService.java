import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.servicebean.api.AbstractBeanSegmentService;

/**
 * Serves each segment with its own ${className}, whose methods the clients call through
 * ${interfaceName} proxies.
 */
public class ${segmentServiceClassName} extends AbstractBeanSegmentService<${interfaceFqn}> {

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

    @Override
    protected ${interfaceFqn} newBean(String segment) {
        // The segment is not used: every segment gets a new, separate instance, so no state is
        // shared between segments.
        return new ${classFqn}();
    }
}
