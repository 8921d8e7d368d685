package com.soltator.monterey.clouds.ssh;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Installs the management-node and network-node homes (scripts and conf from
 * 008_monterey/src/main/resources/ssh-machine) into a folder, as they would be on a machine: its
 * env.sh names this JVM's java and classpath plus the given JVM options, and jmx.conf a free port.
 */
public class NodeHomes {

    /**
     * The path is relative to the working directory.
     */
    private static final File TEMPLATE = new File("008_monterey/src/main/resources/ssh-machine");

    public final File managementHome;
    public final File networkHome;

    public NodeHomes(File dir, String javaOpts) throws Exception {
        managementHome = copy(new File(TEMPLATE, "monterey-management-node"), new File(dir, "monterey-management-node"));
        networkHome = copy(new File(TEMPLATE, "monterey-network-node"), new File(dir, "monterey-network-node"));
        // Values are wrapped in single quotes, so the java path, the classpath and javaOpts must
        // not contain one.
        String env = "JAVA='" + new File(System.getProperty("java.home"), "bin/java") + "'\n"
                + "CLASSPATH='" + System.getProperty("java.class.path") + "'\n"
                + "JAVA_OPTS='" + javaOpts + "'\n";
        for (File home : new File[] {managementHome, networkHome}) {
            Files.write(new File(home, "conf/env.sh").toPath(), env.getBytes("UTF-8"));
        }
        int jmxPort;
        try (ServerSocket s = new ServerSocket(0)) {
            jmxPort = s.getLocalPort();
        }
        Path jmx = new File(managementHome, "conf/jmx.conf").toPath();
        // Only the management home's jmx.conf gets the port. Every "jmx.port=<digits>" in it is
        // replaced.
        Files.write(jmx, new String(Files.readAllBytes(jmx), "UTF-8").replaceAll("jmx.port=\\d+", "jmx.port=" + jmxPort).getBytes("UTF-8"));
    }

    private static File copy(File from, File to) throws Exception {
        // Files.walk visits a directory before its contents, so each directory exists before its
        // files are copied. COPY_ATTRIBUTES keeps the scripts' permissions. Copying throws if a
        // target already exists.
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(source));
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to;
    }
}
