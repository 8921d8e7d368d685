package com.soltator.monterey.provisioning.api;

/**
 * The outcome of a command run on a remote host.
 */
public interface RemoteExecutionResult {

    /**
     * Non-zero usually means the command failed.
     */
    int getExitValue();

    String getStdout();

    String getStderr();
}
