package com.soltator.monterey.provisioning.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A machine on which commands can be run and to which files can be copied.
 */
public interface Host {

    RemoteExecutionResult executeSsh(List<String> args) throws IOException;

    /**
     * Copies the local file at "from" to the path "to" on the host.
     */
    RemoteExecutionResult copyToHost(String from, String to) throws IOException;

    RemoteExecutionResult copyToHost(InputStream in, String to) throws IOException;
}
