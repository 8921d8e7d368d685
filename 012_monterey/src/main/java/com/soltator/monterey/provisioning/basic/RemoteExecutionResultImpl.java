package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.provisioning.api.RemoteExecutionResult;
import com.soltator.util.proc.ExecResult;

/**
 * The result of a remote command, from the result of the local process (ssh or scp) that ran it.
 */
public class RemoteExecutionResultImpl implements RemoteExecutionResult {

    private final ExecResult result;

    public RemoteExecutionResultImpl(ExecResult result) {
        this.result = result;
    }

    @Override
    public int getExitValue() {
        // For ssh this is the remote command's exit status, which ssh returns as its own.
        return result.getExitval();
    }

    @Override
    public String getStdout() {
        return result.getStdout();
    }

    @Override
    public String getStderr() {
        return result.getStderr();
    }

    @Override
    public String toString() {
        // Delegates so that log messages show the whole process result, including its output.
        return result.toString();
    }
}
