package com.soltator.util.proc;

/**
 * The exit value and output of a finished process.
 */
public class ExecResult {

    /**
     * 0 conventionally means success, as ProcessExecutionFailureException assumes for non-zero
     * values.
     */
    private final int exitval;
    private final String stdout;
    private final String stderr;

    public ExecResult(int exitval, String stdout, String stderr) {
        this.exitval = exitval;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getExitval() {
        return exitval;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    @Override
    public String toString() {
        // Both outputs are printed in full, so the string can be long.
        return "exitval="+exitval+"; stdout="+stdout+"; stderr="+stderr;
    }
}
