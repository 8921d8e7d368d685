/*
 * Holds the settings of an SSH-based account and converts them to and from java.util.Properties:
 * machine registry credentials, spreadsheet and worksheet names, an SSH key given as a file path
 * or as inline text, and an SSH username. The Properties constructor reads each key into a field.
 * toProperties writes the non-null fields back on top of the superclass output.
 * generateResourceProvisionerConf builds a similar set, but replaces the key file path with the
 * file's contents. Absent keys stay null throughout, so the writers leave them out.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SshAccountConfig extends AccountConfig {
	
    private static final long serialVersionUID = -7385271221840856891L;
	
    public static final String MACHINE_REGISTRY_USERNAME_PROPERTY = "MACHINE_REGISTRY_USERNAME";
	public static final String MACHINE_REGISTRY_PASSWORD_PROPERTY = "MACHINE_REGISTRY_PASSWORD";
	public static final String MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY = "MACHINE_REGISTRY_SPREADSHEET_NAME";
	public static final String MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY = "MACHINE_REGISTRY_WORKSHEET_NAME";
	public static final String SSH_KEY_FILE_PROPERTY = "SSH_KEY_FILE";
	public static final String SSH_KEY_PROPERTY = "SSH_KEY";
	public static final String SSH_USERNAME_PROPERTY = "SSH_USERNAME";
	
    /**
     * Built from the no-arg constructor, so every field declared here is null and the result
     * carries only what the superclass writes.
     */
    public static Properties defaultProperties() {
    	return new SshAccountConfig().toProperties();
    }
    
	protected String machineRegistryUsername;
	protected String machineRegistryPassword;
	protected String machineRegistrySpreadsheetName;
	protected String machineRegistryWorksheetName;
	
	protected File sshKeyFile;
	protected String sshKey;
	protected String sshUsername;

	/**
	 * Both default-port getters return 0 whatever the configuration holds.
	 */
	public int getDefaultMontereyNodePort() {
		return 0;
	}
	
	public int getDefaultMontereyHubLppPort() {
		return 0;
	}

	public SshAccountConfig() {
		super();
	}
	
	public SshAccountConfig(Properties props) {
		super(props);
		
		// getProperty returns null for a missing key, which the writers below treat as not set.
		machineRegistryUsername = props.getProperty(MACHINE_REGISTRY_USERNAME_PROPERTY);
		machineRegistryPassword = props.getProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY);
		machineRegistrySpreadsheetName = props.getProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY);
		machineRegistryWorksheetName = props.getProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY);
		
		// A key file is created only when the value has non-whitespace text, so "   " yields null.
		// The File is built from the untrimmed value, so " /k " keeps its spaces.
		sshKeyFile = (props.containsKey(SSH_KEY_FILE_PROPERTY) && props.getProperty(SSH_KEY_FILE_PROPERTY).trim().length() > 0)
				? new File(props.getProperty(SSH_KEY_FILE_PROPERTY)) : null;
		sshKey = props.getProperty(SSH_KEY_PROPERTY);
		sshUsername = props.getProperty(SSH_USERNAME_PROPERTY);
	}
	
	@Override
    public Properties toProperties() {
        // Subclass keys are layered onto the superclass's set. A null field writes nothing, so
        // reading the result back through the Properties constructor restores null.
        Properties result = super.toProperties();
 
        if (machineRegistryUsername != null) result.setProperty(MACHINE_REGISTRY_USERNAME_PROPERTY, machineRegistryUsername);
        if (machineRegistryPassword != null) result.setProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY, machineRegistryPassword);
        if (machineRegistrySpreadsheetName != null) result.setProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY, machineRegistrySpreadsheetName);
        if (machineRegistryWorksheetName != null) result.setProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY, machineRegistryWorksheetName);
        
        // Only the path is stored here, unlike the provisioner configuration, which stores the key
        // text.
        if (sshKeyFile != null) result.setProperty(SSH_KEY_FILE_PROPERTY, sshKeyFile.getPath());
        if (sshKey != null) result.setProperty(SSH_KEY_PROPERTY, sshKey);
        if (sshUsername != null) result.setProperty(SSH_USERNAME_PROPERTY, sshUsername);
 
        return result;
    }
	
	@Override
	public Properties generateResourceProvisionerConf() {
		Properties result = super.generateResourceProvisionerConf();
		
        if (machineRegistryUsername != null) result.setProperty(MACHINE_REGISTRY_USERNAME_PROPERTY, machineRegistryUsername);
        if (machineRegistryPassword != null) result.setProperty(MACHINE_REGISTRY_PASSWORD_PROPERTY, machineRegistryPassword);
        if (machineRegistrySpreadsheetName != null) result.setProperty(MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY, machineRegistrySpreadsheetName);
        if (machineRegistryWorksheetName != null) result.setProperty(MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY, machineRegistryWorksheetName);
 
        // An existing key file takes precedence over the inline key: its bytes become SSH_KEY,
        // decoded with the platform default charset, and its path is kept too. If the file is set
        // but absent on disk, the code falls back to sshKey and writes no SSH_KEY_FILE entry.
        if (sshKeyFile != null && sshKeyFile.exists()) {
        	byte[] data;
        	try {
        		data = StreamUtils.getBytesFromStream(new FileInputStream(sshKeyFile));
        	} catch (IOException e) {
        		// An I/O failure is turned into an unchecked exception whose message names the
        		// file.
        		throw ExceptionUtils.throwRuntime("Exception while opening "+sshKeyFile, e);
        	}
        	result.setProperty(SSH_KEY_PROPERTY, new String(data));
        	result.setProperty(SSH_KEY_FILE_PROPERTY, sshKeyFile.getPath());
        } else if (sshKey != null) {
        	result.setProperty(SSH_KEY_PROPERTY, sshKey);
        }
        if (sshUsername != null) result.setProperty(SSH_USERNAME_PROPERTY, sshUsername);

		return result;
	}
	
	public String getMachineRegistryUsername() {
		return machineRegistryUsername;
	}
	public void setMachineRegistryUsername(String machineRegistryUsername) {
		this.machineRegistryUsername = machineRegistryUsername;
	}
	public String getMachineRegistryPassword() {
		return machineRegistryPassword;
	}
	public void setMachineRegistryPassword(String machineRegistryPassword) {
		this.machineRegistryPassword = machineRegistryPassword;
	}
	public String getMachineRegistrySpreadsheetName() {
		return machineRegistrySpreadsheetName;
	}
	public void setMachineRegistrySpreadsheetName(String machineRegistrySpreadsheetName) {
		this.machineRegistrySpreadsheetName = machineRegistrySpreadsheetName;
	}
	public String getMachineRegistryWorksheetName() {
		return machineRegistryWorksheetName;
	}
	public void setMachineRegistryWorksheetName(String machineRegistryWorksheetName) {
		this.machineRegistryWorksheetName = machineRegistryWorksheetName;
	}
	public String getSshUsername() {
		return sshUsername;
	}
	public void setSshUsername(String sshUsername) {
		this.sshUsername = sshUsername;
	}
	public File getSshKeyFile() {
		return sshKeyFile;
	}
	public void setSshKeyFile(File sshKeyFile) {
		this.sshKeyFile = sshKeyFile;
	}
	public String getSshKey() {
		return sshKey;
	}
	public void setSshKey(String sshKey) {
		this.sshKey = sshKey;
	}
}
