package standin.jclouds;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.jclouds.compute.ComputeServiceAdapter;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.HardwareBuilder;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.ImageBuilder;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.compute.domain.OperatingSystem;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.compute.domain.Processor;
import org.jclouds.compute.domain.Template;
import org.jclouds.domain.Credentials;
import org.jclouds.domain.Location;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jclouds.domain.LoginCredentials;
import org.jclouds.location.Provider;
import org.jclouds.rest.AuthorizationException;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

/**
 * The stand-in jclouds provider's view of the EC2 service (see {@link Ec2StandInApiMetadata}):
 * node ids are "region/instance-id"; a node's group and name are kept as instance tags.
 */
public class Ec2StandInComputeServiceAdapter implements ComputeServiceAdapter<NodeMetadata, Hardware, Image, Location> {

    /** Region whose signature DescribeRegions carries (the service's global endpoint is there). */
    private static final String GLOBAL_REGION = "us-east-1";
    private static final String GROUP_TAG = "jclouds-group";
    private static final String NAME_TAG = "Name";

    private final String endpoint;
    private final Credentials credentials;
    private final int loginPort;
    private final Location provider;

    @Inject
    public Ec2StandInComputeServiceAdapter(@Provider Supplier<URI> endpoint, @Provider Supplier<Credentials> credentials, @Named(Ec2StandInApiMetadata.LOGIN_PORT) String loginPort) {
        this.endpoint = endpoint.get().toString();
        this.credentials = credentials.get();
        this.loginPort = Integer.parseInt(loginPort);
        this.provider = new LocationBuilder().scope(LocationScope.PROVIDER).id("standin-ec2").description(this.endpoint).build();
    }

    @Override
    public NodeAndInitialCredentials<NodeMetadata> createNodeWithGroupEncodedIntoName(String group, String name, Template template) {
        String region = template.getLocation().getId();
        AmazonEC2 client = client(region);
        try {
            Instance instance = client.runInstances(new RunInstancesRequest().withImageId(template.getImage().getProviderId())
                    .withInstanceType(template.getHardware().getProviderId()).withMinCount(1).withMaxCount(1))
                    .getReservation().getInstances().get(0);
            client.createTags(new CreateTagsRequest().withResources(instance.getInstanceId()).withTags(new Tag(GROUP_TAG, group), new Tag(NAME_TAG, name)));
            String id = region + "/" + instance.getInstanceId();
            LoginCredentials login = LoginCredentials.builder().user("root").privateKey(template.getOptions().getLoginPrivateKey()).build();
            return new NodeAndInitialCredentials<NodeMetadata>(getNode(id), id, login);
        } catch (AmazonServiceException e) {
            throw refused(e);
        }
    }

    @Override
    public Iterable<Hardware> listHardwareProfiles() {
        List<Hardware> result = new ArrayList<Hardware>();
        Object[][] types = {{"t1.micro", 613, 1.0}, {"m1.small", 1740, 1.0}, {"m1.large", 7680, 2.0}};
        for (Object[] type : types) {
            result.add(new HardwareBuilder().ids((String) type[0]).name((String) type[0]).ram((Integer) type[1])
                    .processor(new Processor((Double) type[2], 1.0)).supportsImage(Predicates.<Image>alwaysTrue()).is64Bit(true).build());
        }
        return result;
    }

    @Override
    public Iterable<Image> listImages() {
        List<Image> result = new ArrayList<Image>();
        try {
            for (Location region : listLocations()) {
                for (com.amazonaws.services.ec2.model.Image image : client(region.getId()).describeImages(new DescribeImagesRequest()).getImages()) {
                    // Every image is reported available, 64-bit Linux and logged in to as root,
                    // whatever the service returns for it. The jclouds EC2 provider takes state
                    // and architecture from the image.
                    result.add(new ImageBuilder().ids(region.getId() + "/" + image.getImageId()).providerId(image.getImageId()).name(image.getName())
                            .description(image.getDescription()).location(region).status(Image.Status.AVAILABLE)
                            .operatingSystem(OperatingSystem.builder().family(OsFamily.LINUX).description(image.getName()).is64Bit(true).build())
                            .defaultCredentials(LoginCredentials.builder().user("root").build()).build());
                }
            }
        } catch (AmazonServiceException e) {
            throw refused(e);
        }
        return result;
    }

    @Override
    public Image getImage(String id) {
        for (Image image : listImages()) {
            if (image.getId().equals(id)) return image;
        }
        return null;
    }

    @Override
    public Iterable<Location> listLocations() {
        Set<Location> result = new LinkedHashSet<Location>();
        try {
            for (Region region : client(GLOBAL_REGION).describeRegions().getRegions()) {
                result.add(new LocationBuilder().scope(LocationScope.REGION).id(region.getRegionName()).description(region.getEndpoint()).parent(provider).build());
            }
        } catch (AmazonServiceException e) {
            throw refused(e);
        }
        return result;
    }

    @Override
    public NodeMetadata getNode(String id) {
        for (NodeMetadata node : listNodesByIds(Arrays.asList(id))) {
            return node;
        }
        return null;
    }

    @Override
    public void destroyNode(String id) {
        String[] regionAndInstance = id.split("/");
        try {
            client(regionAndInstance[0]).terminateInstances(new TerminateInstancesRequest().withInstanceIds(regionAndInstance[1]));
        } catch (AmazonServiceException e) {
            throw refused(e);
        }
    }

    @Override
    public void rebootNode(String id) {
        throw new UnsupportedOperationException("the EC2 stand-in does not reboot instances");
    }

    @Override
    public void resumeNode(String id) {
        throw new UnsupportedOperationException("the EC2 stand-in does not start stopped instances");
    }

    @Override
    public void suspendNode(String id) {
        throw new UnsupportedOperationException("the EC2 stand-in does not stop instances");
    }

    @Override
    public Iterable<NodeMetadata> listNodes() {
        List<NodeMetadata> result = new ArrayList<NodeMetadata>();
        for (Location region : listLocations()) {
            result.addAll(nodes(region, new DescribeInstancesRequest()));
        }
        return result;
    }

    @Override
    public Iterable<NodeMetadata> listNodesByIds(Iterable<String> ids) {
        List<NodeMetadata> result = new ArrayList<NodeMetadata>();
        for (Location region : listLocations()) {
            List<String> instanceIds = new ArrayList<String>();
            for (String id : ids) {
                if (id.startsWith(region.getId() + "/")) instanceIds.add(id.substring(region.getId().length() + 1));
            }
            if (!instanceIds.isEmpty()) result.addAll(nodes(region, new DescribeInstancesRequest().withInstanceIds(instanceIds)));
        }
        return result;
    }

    private List<NodeMetadata> nodes(Location region, DescribeInstancesRequest request) {
        List<NodeMetadata> result = new ArrayList<NodeMetadata>();
        try {
            for (Reservation reservation : client(region.getId()).describeInstances(request).getReservations()) {
                for (Instance instance : reservation.getInstances()) {
                    result.add(node(region, instance));
                }
            }
        } catch (AmazonServiceException e) {
            if ("InvalidInstanceID.NotFound".equals(e.getErrorCode())) return result;
            throw refused(e);
        }
        return result;
    }

    private NodeMetadata node(Location region, Instance instance) {
        String group = null;
        String name = null;
        for (Tag tag : instance.getTags()) {
            if (GROUP_TAG.equals(tag.getKey())) group = tag.getValue();
            if (NAME_TAG.equals(tag.getKey())) name = tag.getValue();
        }
        String state = instance.getState().getName();
        // Only running and terminated are mapped, so stopping and stopped come out as PENDING
        // here. The jclouds EC2 provider reports stopped instances as SUSPENDED.
        NodeMetadata.Status status = "running".equals(state) ? NodeMetadata.Status.RUNNING
                : "terminated".equals(state) ? NodeMetadata.Status.TERMINATED : NodeMetadata.Status.PENDING;
        return new NodeMetadataBuilder().ids(region.getId() + "/" + instance.getInstanceId()).providerId(instance.getInstanceId())
                .name(name).group(group).location(region).hostname(instance.getPrivateDnsName()).imageId(region.getId() + "/" + instance.getImageId())
                .status(status).backendStatus(state).loginPort(loginPort)
                .publicAddresses(instance.getPublicIpAddress() != null ? Arrays.asList(instance.getPublicIpAddress()) : new ArrayList<String>())
                .privateAddresses(Arrays.asList(instance.getPrivateIpAddress()))
                .userMetadata(ImmutableMap.<String, String>of()).build();
    }

    private AmazonEC2 client(String region) {
        return AmazonEC2ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(credentials.identity, credentials.credential)))
                .build();
    }

    /** A refusal of the service: an authorization failure for jclouds when the credentials are refused. */
    private static RuntimeException refused(AmazonServiceException e) {
        if (e.getStatusCode() == 401 || e.getStatusCode() == 403) {
            return new AuthorizationException(e.getErrorCode() + ": " + e.getErrorMessage(), e);
        }
        return e;
    }
}
