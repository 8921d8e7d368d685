/*
 * Represents a remote host that is reached by running the local ssh and scp programs. The
 * constructor fixes the address, an optional user, a key file, a host-key policy and a port.
 * getSshFlags turns these into command-line options shared by buildSshCommand and
 * buildScpLocalToRemoteCommand. The execute and copy methods run those command lists through
 * ExecUtils and then do one of three things: throw on a nonzero exit, return a
 * RemoteExecutionResultImpl for the caller to inspect, or, in isSshable, reduce the outcome to a
 * boolean. waitForSshable hands isReachable to TimedAssertions as the condition to wait on. equals
 * and hashCode depend only on the trimmed address.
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

/** 
 * Details of an SSHable machine.
 */
public class SshableMachine implements Serializable, Host {

    private static final long serialVersionUID = -1097375213638154723L;

    private static final Logger LOG = Loggers.getLogger(SshableMachine.class);

    /**
     * Policy mapped to ssh options in getSshFlags: NO adds StrictHostKeyChecking=no and
     * CheckHostIP=no, ACCEPT_NEW adds StrictHostKeyChecking=accept-new, and YES or a null policy
     * add nothing, leaving ssh's own configuration in force.
     */
    public static enum HostKeyChecking {
        NO,
        YES,
        /** Checks hosts against known_hosts, adding the keys of hosts not yet in it. */
        ACCEPT_NEW
        };

    private final String sshAddress;
    private final String username;
    private final String sshKeyFile;
    private final HostKeyChecking hostKeyChecking;    
    private final int port;

    public SshableMachine(String sshAddress, String username, File sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
        this(sshAddress, username, sshKeyFile.getPath(), hostKeyChecking, port);
    }

    /**
     * Only a null address is rejected; the key file and policy may be null and simply add no
     * flags. Port must lie in 0..65535, and 0 means no Port option is passed. A null or blank
     * username is stored as null so that commands carry no "user@" prefix. The address and
     * username are trimmed, but the key path is kept exactly as given.
     */
    public SshableMachine(String sshAddress, String username, String sshKeyFile, HostKeyChecking hostKeyChecking, int port) {
        if (sshAddress == null) throw new NullPointerException("address must not be null");
        if (port < 0 || port > 65535) throw new IllegalArgumentException("port out of range:"+port);
        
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

    /**
     * Two machines with the same address but a different user, key or port compare equal, which
     * matters when they are used as map keys or set members.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof SshableMachine) && sshAddress.equals(((SshableMachine) other).sshAddress);
    }

    public String getSshAddress() {
        return sshAddress;
    }
    
    /** may return null, if default is to be used **/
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

    /**
     * The order is ssh, flags, target, then remote arguments. For example, user "admin", key
     * "k.pem", ACCEPT_NEW, port 2222, address "host1" and args [date] give: ssh -i k.pem -o
     * StrictHostKeyChecking=accept-new -o Port=2222 admin@host1 date.
     */
    public List<String> buildSshCommand(List<String> args) {
        List<String> list = new ArrayList<String>();
        list.add("ssh");
        list.addAll(getSshFlags());
        list.add((username != null ? username+"@" : "")+sshAddress);
        list.addAll(args);
        return list;
    }
    
    /**
     * Copies only from local to remote. The destination is built as [user@]address:to, and both
     * paths are passed as single unquoted list elements.
     */
    public List<String> buildScpLocalToRemoteCommand(String from, String to) {
        List<String> list = new ArrayList<String>();
        list.add("scp");        
        list.addAll(getSshFlags());
        list.add(from);
        list.add((username != null ? username+"@" : "") + sshAddress + ":" + to);
        return list;
    }

    /**
     * On a nonzero exit, logs the full command, stdout and stderr at WARNING, then throws
     * IllegalStateException. On success, output is only built and logged when FINER is enabled.
     */
    public void executeSshAndLog(List<String> args) throws IOException {
        List<String> sshCmd = buildSshCommand(args);
        ExecResult result = ExecUtils.execBlocking(sshCmd);
        if (result.getExitval() != 0) {
            LOG.warning("Error executing " + StringUtils.join(sshCmd, " ") + "; exitval="
                    + result.getExitval() + "; stderr=" + result.getStderr() + "; stdout="
                    + result.getStdout());
            throw new IllegalStateException("Error executing " + sshCmd + " on "+getSshAddress());
        } else if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Executed " + StringUtils.join(sshCmd, " ") + "; stderr=" + result.getStderr()
                    + "; stdout=" + result.getStdout());
        }
    }

    /**
     * Does no exit check, so the caller must inspect the returned result's exit value.
     */
    public RemoteExecutionResult executeSsh(List<String> args) throws IOException {
        List<String> sshCmd = buildSshCommand(args);
        ExecResult result = ExecUtils.execBlocking(sshCmd);
        return new RemoteExecutionResultImpl(result);
    }

    /**
     * Unlike copyToHost, a nonzero scp exit becomes an IllegalStateException carrying stderr.
     */
    public void executeScp(String from, String to) throws IOException {
        List<String> scpCmd = buildScpLocalToRemoteCommand(from, to);
        ExecResult result = ExecUtils.execBlocking(scpCmd);
        if (result.getExitval() != 0) {
            LOG.warning("Error executing " + scpCmd + " on " + getSshAddress() + "; stderr=" + result.getStderr());
            throw new IllegalStateException("Error executing " + scpCmd + " on " + getSshAddress() + "; " + result.getStderr());
        }
    }
    
    private boolean isNullOrEmpty(String string) {
        if (string == null)
            return true;
        return string.trim().isEmpty();
    }
    
    private List<String> getSshFlags() {
        List<String> list = new ArrayList<String>();
        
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
        
        // A port of 0 is left out, so ssh falls back to its configured or default port.
        if (port > 0) {
            list.add("-o");
            list.add("Port="+Integer.toString(port));
        }
        
        return list;
    }

    /**
     * Checks whether this machine can be reached over ssh.
     */
    public boolean isReachable() {
        // FIXME Should we optimise by using ping?
        return isSshable();
    }

    /** Copies the given file to the given location on this machine. */
    public void copyFileToHostAndLog(File from, String to) throws RemoteExecutionFailure {
        // Runs through execBlockingAndLog under the label "createNode", with FINER and WARNING
        // passed as the two log levels. A nonzero exit becomes RemoteExecutionFailure. An
        // IOException is given to ExceptionUtils.throwRuntime and the returned exception is
        // thrown, because the signature declares only RemoteExecutionFailure.
        List<String> sshCommand = buildScpLocalToRemoteCommand(from.getPath(), to);
        try {
            LOG.info("Copying file to machine: " + from + " -> " + to);
            int exit = ExecUtils.execBlockingAndLog("createNode", LOG, Level.FINER, Level.WARNING, sshCommand.toArray(new String[sshCommand.size()]));
            if (exit != 0) {
                throw new RemoteExecutionFailure(StringUtils.join(sshCommand, " "), exit);
            }
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /** Copies the given file to the given location on this machine. */
    public RemoteExecutionResult copyToHost(String from, String to) throws IOException {
        List<String> cmd = buildScpLocalToRemoteCommand(from, to);
        LOG.info("Copying file to machine: " + from + " -> " + to);
        ExecResult result = ExecUtils.execBlocking(cmd);
        return new RemoteExecutionResultImpl(result);
    }

    public RemoteExecutionResult copyToHost(InputStream in, String to) throws IOException {
        // The stream is first written to a local temp file because scp needs a path. The finally
        // block deletes that file whether the copy returns or throws.
        File tempFile = FileUtils.makeTempFileOnDisk("sshablemachine-copytohost", in);
        try {
            LOG.info("Copy to machine "+toString()+" via temp file: "+tempFile + " to: "+to);
            RemoteExecutionResult result = copyToHost(tempFile.getAbsolutePath(), to);
            return result;
        } finally {
            tempFile.delete();
        }
    }
    
    public boolean isSshable() {
        try {
            // Runs the remote "date" command as a cheap probe. Exit 0 means reachable. Any other
            // exit, such as a refused login or an unknown host, returns false.
            List<String> sshCommand = buildSshCommand(Arrays.asList("date"));
            LOG.info("Checking if reachable: machine=" + getSshAddress() + "; command=" + sshCommand);
            ExecResult execResult = ExecUtils.execBlocking(sshCommand.toArray(new String[sshCommand.size()]));

            if (execResult.getExitval() == 0)
                return true;

            LOG.info("Not reachable: " + "machine=" + getSshAddress() + "; command="
                    + sshCommand + "; exitCode=" + execResult.getExitval() + "; stderr="
                    + execResult.getStderr());
            return false;
        } catch (IOException e) {
            LOG.log(Level.INFO, "Exception checking if " + getSshAddress()
                    + " is reachable; assuming not", e);
            return false;
        }
    }

    public boolean waitForSshable(int timeout) {
        TimedAssertions waitUtils = new TimedAssertions(1000);
        try {
            // The condition turns any exception except RuntimeInterruptedException into false, so
            // a failing probe counts as "not yet" rather than ending the wait. Interruption still
            // propagates, and an InterruptedException from waitFor is rethrown through
            // ExceptionUtils.throwRuntime.
            boolean retval = waitUtils.waitFor(timeout, new Conditions.AbstractCondition(getSshAddress()+" sshable") {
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
            return retval;
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
