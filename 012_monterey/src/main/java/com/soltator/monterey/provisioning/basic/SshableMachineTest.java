/*
 * Exercises SshableMachine against the local machine, named by running hostname in setUp, so these
 * tests need ssh to that name to work with the default user and key. The reachability tests time
 * waitUntilReachable to check that a success returns quickly and a failure waits out the timeout.
 * The copy tests send bytes by path or by stream and read them back from the same local disk. Two
 * further tests check that blank usernames become null.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.junit.annotations.SpecialEnvironmentTest;
import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.provisioning.api.RemoteExecutionResult;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FileUtils;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** Requires ssh to localhost, so tagged as special environment. */
@SpecialEnvironmentTest
public class SshableMachineTest  {

    private static final int MAX_TIME_FOR_SSH = 30*1000;
    
    private String hostname;
    
    @Before
    public void setUp() throws Exception {
        ExecResult result = ExecUtils.execBlocking(new String[] {"hostname"});
        if (result.getExitval() != 0) throw new RuntimeException("Could not get hostname: "+result.getStderr());
        // Trimmed to drop the trailing newline that hostname prints.
        hostname = result.getStdout().trim();
    }
    
    @Test
    public void testIsReachableWhenReachable() throws Exception {
        // Null user, key and policy with port 0 yield the bare command "ssh <hostname> date".
        SshableMachine machine = new SshableMachine(hostname, null, (String)null, null, 0);
        Assert.assertTrue(machine.isReachable());
        
        long pretime = System.currentTimeMillis();
        Assert.assertTrue(waitUntilReachable(machine, 10, TimeUnit.SECONDS));
        // The array brackets the elapsed time. Because the first isReachable inside the loop
        // succeeds at once, the elapsed time should fall between 0 and 1000 ms.
        AssertUtils.assertOrdered(new long[] {0, System.currentTimeMillis() - pretime, 1000});
    }
    
    @Test
    public void testIsNotReachableWhenInvalidHost() throws Exception {
        SshableMachine machine = new SshableMachine("hostdoesnotexist", null, (String)null, null, 0);
        Assert.assertFalse(machine.isReachable());
        
        long pretime = System.currentTimeMillis();
        Assert.assertFalse(waitUntilReachable(machine, 10, TimeUnit.SECONDS));
        // A failure must run the whole 10 s loop. The 40 s upper bound leaves room for the
        // duration of each ssh attempt on top of the sleeps, including the final check after the
        // deadline.
        AssertUtils.assertOrdered(new long[] {10*1000, System.currentTimeMillis() - pretime, 40*1000});
    }
    
    @Test
    public void testIsNotReachableWhenInvalidUser() throws Exception {
        // A real host with an unknown user makes ssh exit nonzero, so the outcome matches the one
        // for an unknown host.
        SshableMachine invalidUserMachine = new SshableMachine(hostname, "userdoesnotexist", (String)null, null, 0);
        Assert.assertFalse(invalidUserMachine.isReachable());

        long pretime = System.currentTimeMillis();
        Assert.assertFalse(waitUntilReachable(invalidUserMachine, 10, TimeUnit.SECONDS));
        AssertUtils.assertOrdered(new long[] {10*1000, System.currentTimeMillis() - pretime, 40*1000});
    }
    
    @Test
    public void testCopyFileToHost() throws Exception {
        SshableMachine machine = new SshableMachine(hostname, null, (String)null, null, 0);
        byte[] bytes = "abc".getBytes();
        File sourceFile = FileUtils.makeTempFileOnDisk("sourceFile", bytes);
        File destDir = FileUtils.makeTempDirOnDisk("testCopyToHost");
        File destFile = new File(destDir, "destFile");
        try {
            // The remote host is this machine, so the scp target path is also a local path that
            // readFile can check.
            RemoteExecutionResult result = machine.copyToHost(sourceFile.getPath(), destFile.getPath());
            if (result.getExitValue() != 0) Assert.fail("Copy to "+destFile+"; exitCode="+result.getExitValue()+"; stderr="+result.getStderr()+"; stdout="+result.getStdout());
            AssertUtils.assertArraysEqual(bytes, FileUtils.readFile(destFile));
        } finally {
            sourceFile.delete();
            destFile.delete();
            destDir.delete();
        }
    }
    
    @Test
    public void testCopyStreamToHost() throws Exception {
        SshableMachine machine = new SshableMachine(hostname, null, (String)null, null, 0);
        byte[] bytes = "abc".getBytes();
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        File destDir = FileUtils.makeTempDirOnDisk("testCopyToHost");
        File destFile = new File(destDir, "destFile");
        try {
            RemoteExecutionResult result = machine.copyToHost(stream, destFile.getPath());
            if (result.getExitValue() != 0) Assert.fail("Copy to "+destFile+"; exitCode="+result.getExitValue()+"; stderr="+result.getStderr()+"; stdout="+result.getStdout());
            AssertUtils.assertArraysEqual(bytes, FileUtils.readFile(destFile));
        } finally {
            destFile.delete();
            destDir.delete();
        }
    }
    
    @Test
    public void testCreateWithEmptyUsername() {
        // Empty and whitespace-only usernames are both normalised to null by the constructor.
        SshableMachine machine = new SshableMachine(hostname, "", (String)null, null, 0);
        Assert.assertNull(machine.getUsername());
    }
    
    @Test
    public void testCreateWithWhitespaceUsernameString() {
        SshableMachine machine = new SshableMachine(hostname, "    ", (String)null, null, 0);
        Assert.assertNull(machine.getUsername());
    }
    
    /**
     * Sleeps at most 5 s between tries, clipped to the time left. For a 10 s timeout, it tries at
     * 0 s, sleeps 5 s, tries at about 5 s, and sleeps the remainder. After the loop, one final
     * check runs past the deadline, so a host that comes up just in time still counts.
     */
    private boolean waitUntilReachable(SshableMachine machine, int timeout, TimeUnit units) {
        long endtime = System.currentTimeMillis() + units.toMillis(timeout);

        while (endtime > System.currentTimeMillis()) {
            if (machine.isReachable()) return true;
            long sleeptime = Math.min(5*1000, endtime-System.currentTimeMillis());
            if (sleeptime > 0) {
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        }
        return machine.isReachable();
    }
}
