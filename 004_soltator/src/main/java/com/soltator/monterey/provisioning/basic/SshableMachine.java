/*
 * Drives a remote host by running the local ssh and scp programs as blocking child processes.
 * Every command gets the same flags from getSshFlags (key file, host-key mode, port) and a
 * user@address target. Depending on the method, the caller either receives the raw outcome as a
 * RemoteExecutionResult or gets an exception on a non-zero exit. Reachability is tested by running
 * date over ssh, and waitForSshable repeats that test until it passes or the timeout ends.
 * Equality and hashing use only the address, so instances that differ in user, key or port compare
 * equal.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.provisioning.api.Host;
import com.soltator.monterey.provisioning.api.RemoteExecutionResult;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.api.RemoteExecutionFailure;
import com.soltator.util.condition.Conditions;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;
import com.soltator.util.wait.TimedAssertions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SshableMachine implements Serializable, Host {
	
	private static final long serialVersionUID = -1097375213638154723L;
	
	private static final Logger LOG = Loggers.getLogger(SshableMachine.class);
	
	/**
	 * NO disables StrictHostKeyChecking and CheckHostIP, and ACCEPT_NEW sets
	 * StrictHostKeyChecking=accept-new. YES adds no option, which leaves ssh's own configuration
	 * in force.
	 */
	public static enum HostKeyChecking {
		NO, YES,
		/** Checks hosts against known_hosts, adding the keys of hosts not yet in it. */
		ACCEPT_NEW
	}

	/**
	 * The IP address to connect via SSH.
	 */
	private final String sshAddress;

	/**
	 * Null when the given username was null or blank; the target is then the bare address with no
	 * "user@" prefix.
	 */
	private final String username;

	/**
	 * May be null only through the String constructor; in that case no -i flag is passed.
	 */
	private final String sshKeyFile;
	
	private final HostKeyChecking hostKeyChecking;
	
	/**
	 * Zero is allowed and means no Port option, so ssh uses its default.
	 */
	private final int port;
	
	/**
	 * @param sshAddress The IP address to connect via SSH.
	 * @param username Username on the target.
	 * @param sshKeyFile Private SSH key file for access to the target.
	 * @param hostKeyChecking indicates which way to set up the host-key checking
	 * @param port to use for SSH
	 */
	public SshableMachine(String sshAddress, String username, File sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
		// The key file must be non-null here because getPath is called on it.
		this(sshAddress, username, sshKeyFile.getPath(), hostKeyChecking, port);
	}

	/**
	 * @param sshAddress The IP address for connecting with SSH
	 * @param username Username on the target.
	 * @param sshKeyFile Private SSH key file for access to the target.
	 * @param hostKeyChecking indicates which way to set up the host-key checking
	 * @param port to use for SSH
	 */
	public SshableMachine(String sshAddress, String username, String sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
		if (sshAddress == null) throw new NullPointerException("address must not be null");
		// The range 0..65535 is accepted; 0 leaves the port to ssh.
		if (port < 0 || port > 65535) throw new IllegalArgumentException("port out of range:"+port);
		
		// The address is trimmed, so " host" and "host" build the same commands and are equal.
		this.sshAddress = sshAddress.trim();
		this.username = isNullOrEmpty(username) ? null : username.trim();
		this.sshKeyFile = sshKeyFile;
		this.hostKeyChecking = hostKeyChecking;
		this.port = port;
	}

	@Override
	public String toString() {
		return sshAddress;
	}

	@Override
	public int hashCode() {
		return sshAddress.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Only the trimmed address is compared; username, key, host-key mode and port are ignored.
		return (other instanceof SshableMachine) && sshAddress.equals(((SshableMachine) other).sshAddress);
	}
	
	public String getSshAddress() {
		return sshAddress;
	}

	public String getUsername() {
		return username;
	}
	
	public int getPort() {
		return port;
	}

	public String getSshKeyFile() {
		return sshKeyFile;
	}
	
	public HostKeyChecking getHostKeyChecking() {
		return hostKeyChecking;
	}
	
	public List<String> buildSshCommand(List<String> args) {
		ArrayList<String> list = new ArrayList<String>();
		list.add("ssh");
		list.addAll(getSshFlags());
		list.add((username != null ? username+"@" : "") + sshAddress);
		list.addAll(args);
		return list;
	}

	public List<String> buildScpLocalToRemoteCommand(String from, String to) {
		ArrayList<String> list = new ArrayList<String>();
		list.add("scp");
		list.addAll(getSshFlags());
		list.add(from);
		list.add((username != null ? username+"@" : "") + sshAddress + ":" + to);
		return list;
	}
	
	public void executeSshAndLog(List<String> args) throws IOException {
		List<String> sshCmd = buildSshCommand(args);
		ExecResult result = ExecUtils.execBlocking(sshCmd);
		// A failure is logged with both output streams, then thrown as IllegalStateException; on
		// success the output is logged only at FINER.
		if (result.getExitval() != 0) {
			LOG.warning("Error executing "+StringUtils.join(sshCmd, " ")+"; exitval="+result.getExitval()+"; stderr="+result.getStderr()+"; stdout="+result.getStdout());
			throw new IllegalStateException("Error executing "+sshCmd+" on "+getSshAddress());
		} else if (LOG.isLoggable(Level.FINER)) {
			LOG.finer("Executed "+StringUtils.join(sshCmd, " ")+"; stderr="+result.getStderr()+"; stdout="+result.getStdout());
		}
	}
	
	@Override
	public RemoteExecutionResult executeSsh(List<String> args) throws IOException {
		List<String> sshCmd = buildSshCommand(args);
		// The exit code is not checked here; the caller must inspect the returned result.
		ExecResult result = ExecUtils.execBlocking(sshCmd);
		return new RemoteExecutionResultImpl(result);
	}
	
	public void executeScp(String from, String to) throws IOException {
		List<String> scpCmd = buildScpLocalToRemoteCommand(from, to);
	    ExecResult result = ExecUtils.execBlocking(scpCmd);
	    // Only stderr is carried in the exception message; stdout is dropped.
	    if (result.getExitval() != 0) {
	    	LOG.warning("Error executing "+scpCmd+" on "+getSshAddress()+"; stderr="+result.getStderr());
	    	throw new IllegalStateException("Error executing "+scpCmd+" on "+getSshAddress()+"; "+result.getStderr());
	    }
	}
	
	private boolean isNullOrEmpty(String string) {
		if (string == null) {
			return true;
		}
		return string.trim().isEmpty();
	}

	/**
	 * Flags come in a fixed order: the key file first, then host-key options, then the port.
	 */
	private List<String> getSshFlags() {
		ArrayList<String> list = new ArrayList<String>();
		if (sshKeyFile != null) {
			list.add("-i");
			list.add(sshKeyFile);
		}
		if (hostKeyChecking == HostKeyChecking.NO) {
			list.add("-o");
			list.add("StrictHostKeyChecking=no");
			list.add("-o");
			list.add("CheckHostIP=no");
		} else if (hostKeyChecking == HostKeyChecking.ACCEPT_NEW) {
			list.add("-o");
			list.add("StrictHostKeyChecking=accept-new");
		}
		if (port > 0) {
			list.add("-o");
			list.add("Port="+Integer.toString(port));
		}
		return list;
	}
	
	/**
	 * Reachable means exactly that an ssh login runs a command with exit code 0.
	 */
	public boolean isReachable() {
		return isSshable();
	}
	
	public void copyFileToHostAndLog(File from, String to) throws RemoteExecutionFailure {
		// TODO Merge with below
		List<String> sshCommand = buildScpLocalToRemoteCommand(from.getPath(), to);
		try {
			// TODO: proper logging of execution, or use ExecutionResult
			LOG.info("Copying file to machine: "+from+" -> "+to);
			int exit = ExecUtils.execBlockingAndLog("createNode", LOG, Level.FINER, Level.WARNING, sshCommand.toArray(new String[sshCommand.size()]));
			// A non-zero exit becomes RemoteExecutionFailure, while an IOException from starting
			// the process is rethrown unchecked.
			if (exit != 0) {
				throw new RemoteExecutionFailure(StringUtils.join(sshCommand, " "), exit);
			}
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}

	/**
	 * Copies the file to the host's filesystem.
	 * 
	 * @see {@link com.soltator.monterey.provisioning.api.Host#copyToHost(java.lang.String, java.lang.String)}
	 */
	@Override
	public RemoteExecutionResult copyToHost(String from, String to) throws IOException {
		// TODO Merge with above
		List<String> cmd = buildScpLocalToRemoteCommand(from, to);
		LOG.info("Copying file to machine: "+from+" -> "+to);
		// Unlike copyFileToHostAndLog, a non-zero exit is returned rather than thrown.
		ExecResult result = ExecUtils.execBlocking(cmd);
		return new RemoteExecutionResultImpl(result);
	}
	
	@Override
	public RemoteExecutionResult copyToHost(InputStream in, String to) throws IOException {
		// Stream is written to a local temp file, which is then copied with scp
		File tempFile = FileUtils.makeTempFileOnDisk("sshablemachine-copytohost", in);
		try {
			LOG.info("Copy to machine "+toString()+" via temp file: "+tempFile+" to: "+to);
			RemoteExecutionResult result = copyToHost(tempFile.getAbsolutePath(), to);
			return result;
		} finally {
			// The temp file is deleted whether the copy succeeds, fails or throws; the result of
			// delete is ignored.
			tempFile.delete();
		}
	}

	public boolean isSshable() {
		try {
			// The date command only proves that login and remote execution succeed; its output is
			// not used.
			List<String> sshCommand = buildSshCommand(Arrays.asList("date"));
			LOG.info("Checking if reachable: machine="+getSshAddress()+"; command="+sshCommand);
			ExecResult execResult = ExecUtils.execBlocking(sshCommand.toArray(new String[sshCommand.size()]));
			if (execResult.getExitval() == 0) {
				return true;
			} else {
				LOG.info("Not reachable: machine="+getSshAddress()+"; command="+sshCommand+"; exitCode="+execResult.getExitval()+"; stderr="+execResult.getStderr());
				return false;
			}
		} catch (IOException e) {
			LOG.log(Level.INFO, "Exception checking if "+getSshAddress()+" is reachable; assuming not", e);
			return false;
		}
	}
	
	public boolean waitForSshable(int timeout) {
		// 1000L is the poll period given to TimedAssertions.
		TimedAssertions waitUtils = new TimedAssertions(1000L);
		try {
			return waitUtils.waitFor(timeout, new Conditions.AbstractCondition(getSshAddress()+" sshable") {
				@Override
				public Boolean evaluate() {
					try {
						return SshableMachine.this.isReachable();
					} catch (RuntimeInterruptedException e) {
						throw e;
					} catch (Exception e) {
						return false;
					}
				}
			});
		} catch (InterruptedException e) {
			// InterruptedException from the wait is rethrown unchecked through
			// ExceptionUtils.throwRuntime.
			throw ExceptionUtils.throwRuntime(e);
		}
	}
}
