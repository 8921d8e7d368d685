package com.soltator.util.api;

/**
 * A command run on a remote machine ended with a non-zero exit code.
 */
public class RemoteExecutionFailure extends RuntimeException {

    private static final long serialVersionUID = 7381574468120316417L;

    public RemoteExecutionFailure(String command, int exitCode) {
        // The message gives the exit code first, then the command.
        super("Remote execution failed with exit code " + exitCode + ": " + command);
    }
}
