package standin.jclouds;

import org.jclouds.compute.config.ComputeServiceAdapterContextModule;
import org.jclouds.compute.config.JCloudsNativeComputeServiceAdapterContextModule;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.domain.Location;

/** Binds the stand-in provider's adapter, whose regions are the locations (see {@link Ec2StandInApiMetadata}). */
public class Ec2StandInComputeServiceContextModule extends JCloudsNativeComputeServiceAdapterContextModule {

    public Ec2StandInComputeServiceContextModule() {
        super(Ec2StandInComputeServiceAdapter.class);
    }

    @Override
    protected void configure() {
        super.configure();
        install(new ComputeServiceAdapterContextModule.LocationsFromComputeServiceAdapterModule<NodeMetadata, Hardware, Image, Location>() {});
    }
}
