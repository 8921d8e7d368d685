package com.soltator.util.proc;

/**
 * A process (e.g. a remote script) finished with a non-zero exit value.
 */
public class ProcessExecutionFailureException extends RuntimeException {

    private static final long serialVersionUID = 5207357813410548262L;

    public ProcessExecutionFailureException(String command, int exitval) {
        // e.g. command "ls" and exit value 2 give "Execution of ls failed with exit value 2".
        super("Execution of "+command+" failed with exit value "+exitval);
    }
}
