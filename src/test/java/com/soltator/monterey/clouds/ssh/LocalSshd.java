package com.soltator.monterey.clouds.ssh;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The system's sshd (Debian package openssh-server), run by the test on a free port of the given
 * loopback addresses, with its own host key and one client key that may log in as the current
 * user. Machines of the machine registry are these addresses.
 */
public class LocalSshd {

    public final int port;
    public final File clientKey;
    private final Process process;
    private final String[] addresses;

    public LocalSshd(File dir, String... addresses) throws Exception {
        this(dir, java.util.Arrays.asList(addresses), "");
    }

    /** With more sshd_config lines (e.g. Match blocks) after the usual ones. */
    public LocalSshd(File dir, java.util.List<String> addressList, String extraConfig) throws Exception {
        addresses = addressList.toArray(new String[0]);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File hostKey = new File(dir, "host_key");
        clientKey = new File(dir, "client_key");
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", hostKey.getPath());
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", clientKey.getPath());
        Files.copy(new File(dir, "client_key.pub").toPath(), new File(dir, "authorized_keys").toPath());
        StringBuilder config = new StringBuilder("Port " + port + "\n");
        for (String address : addresses) config.append("ListenAddress ").append(address).append("\n");
        config.append("HostKey ").append(hostKey.getAbsolutePath()).append("\n")
                .append("PidFile ").append(new File(dir, "sshd.pid").getAbsolutePath()).append("\n")
                .append("AuthorizedKeysFile ").append(new File(dir, "authorized_keys").getAbsolutePath()).append("\n")
                .append("StrictModes no\nUsePAM no\nPasswordAuthentication no\nKbdInteractiveAuthentication no\n")
                .append("PubkeyAuthentication yes\nPermitRootLogin prohibit-password\nSubsystem sftp internal-sftp\nLogLevel ERROR\n")
                .append(extraConfig);
        File configFile = new File(dir, "sshd_config");
        Files.write(configFile.toPath(), config.toString().getBytes("UTF-8"));
        new File("/run/sshd").mkdirs();
        process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", configFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (!listening(addresses[0])) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("sshd did not start: " + new String(Files.readAllBytes(new File(dir, "sshd.log").toPath())));
            }
            Thread.sleep(100);
        }
    }

    private boolean listening(String address) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        // ssh keeps the host keys it has seen, and a later run may get this port with a new key
        for (String address : addresses) {
            try {
                new ProcessBuilder("ssh-keygen", "-R", "[" + address + "]:" + port).start().waitFor();
            } catch (IOException e) {
                // the keys stay in known_hosts
            }
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }
}
