/*
 * Launches, finds and terminates single EC2 instances, and picks the newest image whose name
 * matches and whose version lies in a given range. Image names are split at the first "/" into a
 * base name and an OSGi Version by the private ImageNameAndVersion helper, which findDesiredImage
 * and getVersion share. runInstance runs two polling checks in a fixed order through PollingCheck:
 * first that the instance is running, then that it has a public DNS name. The instance that the
 * hostname check last refreshed replaces the launch response. Any tags, such as those built by
 * createTags, are applied only after both waits succeed.
 */
package com.soltator.monterey.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.soltator.monterey.amazon.checks.Check;
import com.soltator.monterey.amazon.checks.InstanceRunningCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
import com.soltator.monterey.amazon.checks.PublicHostnameAvailableCheck;
import com.soltator.util.Loggers;
import com.soltator.util.versioning.VersionNumberRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Version;

public class AwsUtils {
	
	/**
	 * Node roles that createTags writes into the "Node Type" tag.
	 */
	public enum NodeType {
		MANAGEMENT_NODE("ManagementNode"), NETWORK_NODE("NetworkNode"); 
		
		private String label;
		
		private NodeType(String label) {
			this.label = label;
		}
		
		/**
		 * The stored value is namespaced, e.g. MANAGEMENT_NODE gives
		 * "com.soltator.monterey.ManagementNode".
		 */
		public String getLabel() {
			return "com.soltator.monterey."+label;
		}
	}
	
    private static final Logger LOG = Loggers.getLogger(AwsUtils.class);
    /**
     * Image names take the form "<name>/<version>" and only the first "/" splits them, so
     * "base/1.2.0" gives name "base" and version 1.2.0. "base/x/1" gives the version text "x/1",
     * which fails to parse and falls back to the empty version.
     */
    private static final String IMAGE_VERSION_SEPARATOR = "/";
    
    /**
     * Tag keys written by createTags.
     */
    private static final String NODE_TYPE_KEY = "Node Type";
    private static final String NETWORK_ID_KEY = "Network Id";
    private static final String VERSION_KEY = "Version";
    
	/**
	 * Returns the image named exactly desiredName with the highest version inside desiredVersion,
	 * or null if none qualifies; images are filtered by owner only when desiredOwner is non-blank.
	 * Example: for "app/1.0.0", "app/1.2.0", "app" and "app/2.0.0" with a range covering only 1.x,
	 * "app" is dropped as unversioned, 2.0.0 as out of range, and 1.2.0 beats 1.0.0. An unparsable
	 * suffix becomes 0.0.0, so such an image is kept whenever the range contains 0.0.0.
	 */
	public static Image findDesiredImage(AmazonEC2Client client, Region region, String desiredName, VersionNumberRange desiredVersion, String desiredOwner) {
		// image and imageVersion are always set together, so a null imageVersion means no
		// candidate has been accepted yet.
		Image image = null;
		Version imageVersion = null;
        DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest();
        if (desiredOwner != null && desiredOwner.trim().length() > 0){
            describeImagesRequest.withOwners(desiredOwner);
        }
		final DescribeImagesResult describeImages = client.describeImages(describeImagesRequest);
        for (final Image contender : describeImages.getImages()) {
            final ImageNameAndVersion contenderNameAndVersion = new ImageNameAndVersion(contender);
        	final String contenderName = contenderNameAndVersion.getName();
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest(
                        new StringBuilder()
                                .append("Image: image=")
                                .append(contender)
                                .append("; fullName=")
                                .append(contender.getName())
                                .append("; parsedName=")
                                .append(contenderName)
                                .toString());
            }

            // desiredName must be non-null because it is the receiver of equals; an image with no
            // name gives a null contenderName here and is skipped.
            if (desiredName.equals(contenderName)) {
            	final Version contenderVersion = contenderNameAndVersion.getVersionNumber();
            	if (contenderVersion == null) {
                    LOG.info(
                            new StringBuilder()
                                    .append("AWS region '")
                                    .append(region)
                                    .append("' contains matching unversioned AMI ")
                                    .append(contender.getImageId())
                                    .append(" named '")
                                    .append(contenderName)
                                    .append("' discarding")
                                    .toString());
            	} else if (!desiredVersion.contains(contenderVersion)) {
                    LOG.info(
                            new StringBuilder()
                                    .append("AWS region '")
                                    .append(region)
                                    .append("' contains incompatible version AMI ")
                                    .append(contender.getImageId())
                                    .append(" named '")
                                    .append(contenderName)
                                    .append("' version ")
                                    .append(contenderVersion)
                                    .toString());
            	} else if (imageVersion == null) {
                    LOG.info(
                            new StringBuilder()
                                    .append("AWS region '")
                                    .append(region)
                                    .append("' contains first matching AMI ")
                                    .append(contender.getImageId())
                                    .append(" named '")
                                    .append(contenderName)
                                    .append("' version ")
                                    .append(contenderVersion)
                                    .toString());
                	image = contender;
                	imageVersion = contenderVersion;
            	} else if (contenderVersion.compareTo(imageVersion) > 0) {
                    LOG.info(
                            new StringBuilder()
                                    .append("AWS region '")
                                    .append(region)
                                    .append("' contains better matching AMI ")
                                    .append(contender.getImageId())
                                    .append(" named '")
                                    .append(contenderName)
                                    .append("' version ")
                                    .append(contenderVersion)
                                    .append(", discarding ")
                                    .append(image)
                                    .toString());
                	image = contender;
                	imageVersion = contenderVersion;
            	} else {
                    // Versions equal to the current best land here, because the branch above needs
                    // a strictly greater compareTo, so the first equal match listed is the one
                    // kept.
                    LOG.info(
                            new StringBuilder()
                                    .append("AWS region '")
                                    .append(region)
                                    .append("' contains worse matching version AMI ")
                            		.append(contender.getImageId())
                                    .append(" named ")
                                    .append(contenderName)
                                    .append(" version ")
                                    .append(contenderVersion)
                                    .append(", but prefer ")
                                    .append(image)
                                    .toString());
            	}
            }
        }

		return image;
	}

	/**
	 * Insists on exactly one reservation holding exactly one instance and throws
	 * IllegalStateException otherwise; PublicHostnameAvailableCheck calls it to refresh its
	 * snapshot.
	 */
	public static Instance findInstance(AmazonEC2 client, String instanceId) {
		final DescribeInstancesResult describedInstances = client.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceId));
    	final List<Reservation> reservations = describedInstances.getReservations();
    	if (reservations.size() != 1) {
    		throw new IllegalStateException("Describe instance "+instanceId+" returned "+reservations.size()+" reservations ("+reservations+")");
    	}
    	List<Instance> instances = reservations.get(0).getInstances();
    	if (instances.size() != 1) {
    		throw new IllegalStateException("Should have got 1 instance, but got:" + instances.size() + " instead ("+instances+")");
    	}
    	return instances.get(0);
	}

	/**
	 * Iterates through all known AWS regions looking for one with the given name.
	 * 
	 * @param client the AWS API
	 * @param desiredRegion the name of the region of interest
	 * @return the description of the region of interest (or null if not found)
	 */
	public static Region findRegion(AmazonEC2Client client, String desiredRegion) {
        // desiredRegion must be non-null, since it is the receiver of equals, and the name must
        // match exactly, including case.
        DescribeRegionsResult regionsResult = client.describeRegions();
        for (Region region : regionsResult.getRegions()) {
            if (desiredRegion.equals(region.getRegionName())) {
                return region;
            }
        }
		return null;
	}

	public static Instance runInstance(AmazonEC2 client, String imageId, String keyName, String instanceType, String securityGroup) {
		// Passing null tags makes the full overload skip its tagging step.
		return runInstance(client, imageId, keyName, instanceType, null, null, securityGroup);
	}
	
	/**
	 * Launches exactly one instance (min and max count 1) and then blocks for up to 600 s until it
	 * is running and up to 300 s more until it has a public DNS name, polling every 5 s. It throws
	 * IllegalStateException if either wait runs out or if the instance enters a state other than
	 * pending or running.
	 */
	public static Instance runInstance(AmazonEC2 client, String imageId, String keypairId, String instanceType, String userData, List<com.amazonaws.services.ec2.model.Tag> tags, String securityGroup) {
        LOG.info(
                new StringBuilder()
                        .append("Launching amazon instance: imageId=")
                        .append(imageId)
                        .append("; keypairId=")
                        .append(keypairId)
                        .append("; instanceType=")
                        .append(instanceType)
                        .append("; securityGroup="+securityGroup)
                        .append("; tags=")
                        .append(tags)
                        .toString());

        RunInstancesRequest runInstancesRequest = new RunInstancesRequest()
            .withImageId(imageId)
            .withKeyName(keypairId)
            .withInstanceType(instanceType)
            .withUserData(userData)
            .withSecurityGroups(securityGroup)
            .withMinCount(1)
            .withMaxCount(1);

        // Tags are not sent with the launch request; they are applied separately once the waits
        // succeed.
        RunInstancesResult result = client.runInstances(runInstancesRequest);
        List<Instance> instances = result.getReservation().getInstances();
        if (instances.size() != 1) {
            throw new IllegalStateException("Should have got 1 instance, but got:" + instances.size() + " instead");
        }
        Instance instance = instances.get(0);
        
        LOG.info(
                new StringBuilder()
                        .append("Running new instance id=")
                        .append(instance)
                        .append("; type=")
                        .append(instanceType)
                        .append("; ami=")
                        .append(imageId)
                        .toString());

        // The hostname check starts only after the instance is running, and its 300 s clock starts
        // only when its PollingCheck is built, so the worst case adds up to about 15 minutes.
        waitForInstanceRunning(client, instance);
        // The launch response comes before a DNS name is assigned, so the refreshed copy from the
        // check is what carries the public hostname.
        instance = waitForPublicHostname(client, instance);    
        // Tagging comes last, so a caller only ever gets back an instance that carries any requested tags.
        if (tags != null && !tags.isEmpty()) {
            tagInstance(client, instance, tags);
        }
        return instance;
	}

	/**
	 * Sends the terminate request for the instance's id and discards the response, unlike the
	 * overload that takes an id string.
	 */
	public static void terminateInstance(AmazonEC2 client, Instance instance) {
        TerminateInstancesRequest terminateInstancesRequest = new TerminateInstancesRequest()
            .withInstanceIds(instance.getInstanceId());
        client.terminateInstances(terminateInstancesRequest);
	}

	/**
	 * Always adds the node type and network id, adds the version only when it is non-null, and
	 * adds "Username" from the USER environment variable unless that is unset, empty or "root".
	 * nodeType must be non-null. Example: (NETWORK_NODE, "net1", 1.0.0) with USER=builder gives
	 * four tags: Node Type=com.soltator.monterey.NetworkNode, Network Id=net1, Version=1.0.0,
	 * Username=builder.
	 */
	public static List<com.amazonaws.services.ec2.model.Tag> createTags(String networkId, NodeType nodeType, Version versionNumber) {
        List<com.amazonaws.services.ec2.model.Tag> tags = new ArrayList<com.amazonaws.services.ec2.model.Tag>();
        tags.add(new com.amazonaws.services.ec2.model.Tag(NODE_TYPE_KEY, nodeType.getLabel()));
        tags.add(new com.amazonaws.services.ec2.model.Tag(NETWORK_ID_KEY, networkId));
        if (versionNumber != null) {
            tags.add(new com.amazonaws.services.ec2.model.Tag(VERSION_KEY, versionNumber.toString()));
        }
		String user = System.getenv("USER");
		if (user != null && !"root".equals(user) && !user.isEmpty())
			tags.add(new com.amazonaws.services.ec2.model.Tag("Username", user));
        return tags;
	}

	private static void waitForInstanceRunning(AmazonEC2 client, Instance instance) {
    	// InstanceRunningCheck throws on its own if the state leaves pending without reaching
    	// running, and that exception passes straight out of runInstance.
    	final PollingCheck pollingCheck = new PollingCheck(new InstanceRunningCheck(client, instance), TimeUnit.SECONDS.toMillis(600), TimeUnit.SECONDS.toMillis(5));
        final boolean isRunning = pollingCheck.startPolling();
        if (!isRunning) {
            throw new IllegalStateException("Instance ["+instance.getInstanceId()+"] is not running after 10mins");
        }
	}

	private static Instance waitForPublicHostname(AmazonEC2 client, Instance instance) {
    	Check<Instance> hostnameAvailableCheck = new PublicHostnameAvailableCheck(client, instance);
		final PollingCheck pollingCheck = new PollingCheck(hostnameAvailableCheck, TimeUnit.SECONDS.toMillis(300), TimeUnit.SECONDS.toMillis(5));
        final boolean hasHostname = pollingCheck.startPolling();
        if (!hasHostname) {
            throw new IllegalStateException("Instance ["+instance.getInstanceId()+"] has no dns name after 5mins");
        }
        // The check replaces its instance on each refresh, so this returns the latest snapshot
        // rather than the argument.
        return hostnameAvailableCheck.getEndState();
	}

	private static void tagInstance(AmazonEC2 client, Instance instance,
			List<Tag> tags) {
        // Applies all tags in a single CreateTags call on the one instance id.
        client.createTags(new CreateTagsRequest(Collections.singletonList(instance.getInstanceId()), tags));
	}

	/**
	 * Requires exactly one state change in the response and returns it, so the caller can read the
	 * instance's previous and current states.
	 */
	public static InstanceStateChange terminateInstance(AmazonEC2Client client, String instanceId) {
        TerminateInstancesRequest terminateInstancesRequest = new TerminateInstancesRequest()
            .withInstanceIds(instanceId);
        TerminateInstancesResult result = client.terminateInstances(terminateInstancesRequest);
        List<InstanceStateChange> terminatingInstances = result.getTerminatingInstances();
    	if (terminatingInstances.size() != 1) {
    		throw new IllegalStateException("Should have got 1 terminating instance, but got:" + terminatingInstances.size() + " instead");
    	}
        return terminatingInstances.get(0);
	}

	/**
	 * Returns null for an image with no name or no "/" suffix, and Version.emptyVersion for a
	 * suffix that does not parse.
	 */
	public static Version getVersion(Image image) {
		return new ImageNameAndVersion(image).getVersionNumber();
	}

	/**
	 * Splits one image's name lazily and caches each part; findDesiredImage builds a fresh helper
	 * for every candidate.
	 */
	private static class ImageNameAndVersion {
		private final Image image;
    	private String cachedName;
    	private Version cachedVersion;

		ImageNameAndVersion(Image image) {
    		this.image = image;
    	}

    	/**
    	 * Returns the text before the first separator, or the whole name if there is none; an
    	 * image with no name returns null and caches nothing.
    	 */
    	String getName() {
    		if (cachedName != null)
    			return cachedName;

    		if (image.getName() == null) {
    			return null;
    		}

			String fullName = image.getName();
			int versionIndex = fullName.indexOf(IMAGE_VERSION_SEPARATOR);
			cachedName = (versionIndex >= 0) ? fullName.substring(0, versionIndex) : fullName;
    		return cachedName;
    	}

    	/**
    	 * Parses the text after the first separator as an OSGi Version, so "app/1.2" gives 1.2.0.
    	 * A name without a separator gives null, which findDesiredImage treats as unversioned.
    	 */
    	Version getVersionNumber() {
    		if (cachedVersion != null)
    			return cachedVersion;

    		if (image.getName() == null) {
    			return null;
    		}
    		String fullName = image.getName();
        	int versionIndex = fullName.indexOf(IMAGE_VERSION_SEPARATOR);
        	// The start index skips past the separator itself, so "/" is never part of the version
        	// text.
        	String versionStr = (versionIndex >= 0) ? fullName.substring(versionIndex+IMAGE_VERSION_SEPARATOR.length()) : null;
        	try {
				cachedVersion = versionStr != null ? new Version(versionStr) : null;
    		} catch (IllegalArgumentException e) {
    			LOG.log(Level.WARNING, "Invalid image version number '"+versionStr+"' in '"+fullName+"', defaulting to "+Version.emptyVersion, e);
    			// A malformed suffix is mapped to the empty version rather than null, so the image
    			// still counts as versioned.
    			cachedVersion = Version.emptyVersion;
			}
			return cachedVersion;
        }
    }
}
