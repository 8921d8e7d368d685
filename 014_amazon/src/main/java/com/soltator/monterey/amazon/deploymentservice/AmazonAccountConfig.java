/*
 * Holds the EC2-specific account settings on top of AccountConfig: AWS credentials, how to pick
 * the machine image (name, owner, version range), instance type, security group, and per-region
 * SSH key files, key texts and key-pair names. The Properties constructor parses a flat property
 * set into these fields, and toProperties writes them back. generateResourceProvisionerConf builds
 * the set handed to the provisioner, which also carries the text of each key file read from disk.
 * Region-keyed entries use the prefixed keys "SSH_KEY_FILE.<region>" and "SSH_KEY.<region>". The
 * no-arg constructor keeps the field initialisers, which defaultProperties serialises.
 */
package com.soltator.monterey.amazon.deploymentservice;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.versioning.VersionNumberRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class AmazonAccountConfig extends AccountConfig {

	private static final long serialVersionUID = -4949064640050333381L;
	
	/**
	 * Used only by the Properties constructor when MONTEREY_IMAGE_VERSION is missing or blank; the
	 * no-arg constructor leaves montereyImageVersion null, so defaultProperties omits that key.
	 */
	private static final VersionNumberRange DEFAULT_MONTEREY_VERSION_RANGE = new VersionNumberRange("[3.3,3.4)");
	/**
	 * Applies only to no-arg construction; the Properties constructor sets the owner to null, not
	 * to this value, when the property is missing or blank.
	 */
	private static final String DEFAULT_MONTEREY_VERSION_OWNER = "000000000000";

	public static final String INSTANCE_TYPE_PROPERTY = "INSTANCE_TYPE";
	public static final String MONTEREY_IMAGE_NAME_PROPERTY = "IMAGE_NAME";
	public static final String MONTEREY_IMAGE_VERSION_PROPERTY = "MONTEREY_IMAGE_VERSION";
	public static final String MONTEREY_IMAGE_OWNER_PROPERTY = "MONTEREY_IMAGE_OWNER";
	public static final String SECURITY_GROUP_PROPERTY = "SECURITY_GROUP";

	/**
	 * Prepended to a region name to form its key-pair name, e.g. region "us-east-1" gives
	 * "monterey.us-east-1".
	 */
	private static final String DEFAULT_KEYPAIR_PREFIX = "monterey.";

	/** 
	 * Config options for instances in the Monterey network.
	 */
	protected String instanceType = "m1.small";
	protected String securityGroup = "monterey";
	
	/** 
	 * Monterey image to use when creating new instances
	 */
	protected String montereyImageName = "com.soltator.monterey";
	protected String montereyImageOwner = DEFAULT_MONTEREY_VERSION_OWNER;
	protected VersionNumberRange montereyImageVersion;
	
	protected AWSCredentials awsCredentials;
	
	/** 
	 * Ssh key details. The file-contents are put into the provisioner conf by generateResourceProvisionerConf.
	 * The file to access is set in sshKeyFilesForRegions.
	 */
	protected Map<String,String> sshKeysForRegions = new LinkedHashMap<String, String>();
	protected Map<String,File> sshKeyFilesForRegions = new LinkedHashMap<String, File>();
	/**
	 * Filled only for regions that have an SSH_KEY_FILE entry, and not written by toProperties, so
	 * it is rebuilt from those entries each time the config is parsed.
	 */
	protected Map<String,String> keypairsForRegions = new LinkedHashMap<String, String>();
	
	/**
	 * Builds a config from field initialisers only and serialises it, giving the baseline property
	 * set.
	 */
	public static Properties defaultProperties() {
		return new AmazonAccountConfig().toProperties();
	}
	
	public AmazonAccountConfig() {
	}
	
	/**
	 * Image name, instance type and security group are assigned unconditionally, so a missing
	 * property yields null here rather than the field's initial value.
	 */
	public AmazonAccountConfig(Properties props) {
		super(props);
		
		identity = props.getProperty("IDENTITY");
		credential = props.getProperty("CREDENTIAL");
		awsCredentials = new BasicAWSCredentials(identity, credential);
		
		montereyImageName = props.getProperty(MONTEREY_IMAGE_NAME_PROPERTY);
		// A version that is present but only whitespace counts as absent and falls back to the
		// default range.
		if (props.getProperty(MONTEREY_IMAGE_VERSION_PROPERTY) != null && props.getProperty(MONTEREY_IMAGE_VERSION_PROPERTY).trim().length() > 0) {
			montereyImageVersion = new VersionNumberRange(props.getProperty(MONTEREY_IMAGE_VERSION_PROPERTY));
		} else {
			montereyImageVersion = DEFAULT_MONTEREY_VERSION_RANGE;
		}
		
		if (props.getProperty(MONTEREY_IMAGE_OWNER_PROPERTY) != null && props.getProperty(MONTEREY_IMAGE_OWNER_PROPERTY).trim().length() > 0) {
			montereyImageOwner = props.getProperty(MONTEREY_IMAGE_OWNER_PROPERTY);
		} else {
			montereyImageOwner = null;
		}
		
		instanceType = props.getProperty(INSTANCE_TYPE_PROPERTY);
		securityGroup = props.getProperty(SECURITY_GROUP_PROPERTY);
		
		Enumeration<?> enumeration = props.propertyNames();
		while (enumeration.hasMoreElements()) {
			String propKey = (String) enumeration.nextElement();
			// The two prefixes differ at their eighth character ('_' against '.'), so a key can
			// match at most one of these branches.
			if (propKey.startsWith("SSH_KEY_FILE.")) {
				String regionName = propKey.substring("SSH_KEY_FILE.".length());
				String sshKeyfile = props.getProperty(propKey);
				
				sshKeyFilesForRegions.put(regionName, new File(sshKeyfile));
				keypairsForRegions.put(regionName, DEFAULT_KEYPAIR_PREFIX+regionName); // TODO populate from prop for supplied one?
			}
			if (propKey.startsWith("SSH_KEY.")) {
				String regionName = propKey.substring("SSH_KEY.".length());
				String sshKey = props.getProperty(propKey);
				
				sshKeysForRegions.put(regionName, sshKey);
			}
		}
	}
	
	@Override
	public Properties toProperties() {
		Properties result = super.toProperties();
		
		if (awsCredentials != null) {
			result.setProperty("IDENTITY", awsCredentials.getAWSAccessKeyId());
		}
		if (awsCredentials != null) {
			result.setProperty("CREDENTIAL", awsCredentials.getAWSSecretKey());
		}
		if (montereyImageName != null) {
			result.setProperty(MONTEREY_IMAGE_NAME_PROPERTY, montereyImageName);
		}
		if (montereyImageOwner != null) {
			result.setProperty(MONTEREY_IMAGE_OWNER_PROPERTY, montereyImageOwner);
		}
		if (montereyImageVersion != null) {
			result.setProperty(MONTEREY_IMAGE_VERSION_PROPERTY, montereyImageVersion.toFullString());
		}
		if (instanceType != null) {
			result.setProperty(INSTANCE_TYPE_PROPERTY, instanceType);
		}
		if (securityGroup != null) {
			result.setProperty(SECURITY_GROUP_PROPERTY, securityGroup);
		}

		// Stores only the path; the key text for these regions is read from the file in
		// generateResourceProvisionerConf.
		for (Entry<String, File> entry : sshKeyFilesForRegions.entrySet()) {
			result.setProperty("SSH_KEY_FILE."+entry.getKey(), entry.getValue().getPath());
		}
		for (Entry<String,String> entry : sshKeysForRegions.entrySet()) {
			result.setProperty("SSH_KEY."+entry.getKey(), entry.getValue());
		}
		
		return result;
	}

	@Override
	public Properties generateResourceProvisionerConf() {
		Properties result = super.generateResourceProvisionerConf();
		
		result.setProperty("IDENTITY", awsCredentials.getAWSAccessKeyId());
		result.setProperty("CREDENTIAL", awsCredentials.getAWSSecretKey());
		
		result.setProperty(MONTEREY_IMAGE_NAME_PROPERTY, montereyImageName);
		if (montereyImageOwner != null) {
			result.setProperty(MONTEREY_IMAGE_OWNER_PROPERTY, montereyImageOwner);
		}
		if (montereyImageVersion != null) {
			result.setProperty(MONTEREY_IMAGE_VERSION_PROPERTY, montereyImageVersion.toFullString());
		}
		
		result.setProperty(INSTANCE_TYPE_PROPERTY, instanceType);
		result.setProperty(SECURITY_GROUP_PROPERTY, securityGroup);
		
		// The SSH_KEY.<region> values here come from the files' contents, not from
		// sshKeysForRegions, whose entries are not copied into this set.
		for (Entry<String, File> entry : sshKeyFilesForRegions.entrySet()) {
			String regionName = entry.getKey();
			File keyfile = entry.getValue();
			byte[] data;
			try {
				data = StreamUtils.getBytesFromStream(new FileInputStream(keyfile));
			} catch (IOException e) {
				// A read failure on any key file aborts the whole build as an unchecked exception
				// naming the file.
				throw ExceptionUtils.throwRuntime("Exception while opening "+keyfile, e);
			}
			// Decodes the bytes with the platform default charset.
			result.setProperty("SSH_KEY."+regionName, new String(data));
			result.setProperty("SSH_KEY_FILE."+regionName, keyfile.getPath());
		}
		
		return result;
	}

	public String getMontereyImageName() {
		return montereyImageName;
	}

	public void setMontereyImageName(String montereyImageName) {
		this.montereyImageName = montereyImageName;
	}

	public String getMontereyImageOwner() {
		return montereyImageOwner;
	}

	public void setMontereyImageOwner(String montereyImageOwner) {
		this.montereyImageOwner = montereyImageOwner;
	}

	public VersionNumberRange getMontereyImageVersion() {
		return montereyImageVersion;
	}

	public void setMontereyImageVersion(VersionNumberRange montereyImageVersion) {
		this.montereyImageVersion = montereyImageVersion;
	}

	public AWSCredentials getAwsCredentials() {
		return awsCredentials;
	}
	
	public void setAwsCredentials(AWSCredentials awsCredentials) {
		this.awsCredentials = awsCredentials;
	}
	
	public void setAwsCredentials(String accessKey, String secretKey) {
		this.awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
	}

	public Map<String, String> getKeypairsForRegions() {
		return keypairsForRegions;
	}

	public void setKeypairsForRegions(Map<String, String> keypairsForRegions) {
		this.keypairsForRegions = keypairsForRegions;
	}

	public Map<String, File> getSshKeyFilesForRegions() {
		return sshKeyFilesForRegions;
	}

	public void setSshKeyFilesForRegions(Map<String, File> sshKeyFilesForRegions) {
		this.sshKeyFilesForRegions = sshKeyFilesForRegions;
	}

	public Map<String, String> getSshKeysForRegions() {
		return sshKeysForRegions;
	}

	public void setSshKeysForRegions(Map<String, String> sshKeysForRegions) {
		this.sshKeysForRegions = sshKeysForRegions;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

}
