package com.soltator.util.proc;

public class PidUtils {

    /**
     * The process id of this JVM.
     */
    public static int getPid() {
        // The pid is a long; the cast keeps only its low 32 bits.
        return (int) ProcessHandle.current().pid();
    }
}
