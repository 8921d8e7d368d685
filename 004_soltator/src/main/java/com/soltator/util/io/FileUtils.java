package com.soltator.util.io;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.PosixFilePermissions;

public class FileUtils {

    /**
     * A new temp file holding the bytes; it is deleted when the JVM exits.
     */
    public static File makeTempFileOnDisk(String prefix, byte[] contents) throws IOException {
        // An empty suffix adds no ".tmp"; a prefix under three characters makes createTempFile
        // throw IllegalArgumentException.
        File result = File.createTempFile(prefix, "");
        // Registered before writing, so a file left by a failed write is still removed at exit.
        result.deleteOnExit();
        Files.write(contents, result);
        return result;
    }

    /**
     * A new temp file holding what is read from the stream; the stream is not closed.
     */
    public static File makeTempFileOnDisk(String prefix, InputStream contents) throws IOException {
        File result = File.createTempFile(prefix, "");
        result.deleteOnExit();
        // Closed in finally even if copying fails; a partial file then stays until exit.
        OutputStream out = new FileOutputStream(result);
        try {
            ByteStreams.copy(contents, out);
        } finally {
            out.close();
        }
        return result;
    }

    /**
     * A new empty temp directory; it is deleted when the JVM exits if it is empty then.
     */
    public static File makeTempDirOnDisk(String prefix) throws IOException {
        // deleteOnExit removes a directory only if it is empty by then.
        File result = java.nio.file.Files.createTempDirectory(prefix).toFile();
        result.deleteOnExit();
        return result;
    }

    /**
     * Writes the bytes to the file, replacing any contents, and returns the file.
     */
    public static File createFile(File file, byte[] contents) throws IOException {
        // Guava's write creates the file or truncates what it held.
        Files.write(contents, file);
        return file;
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.toByteArray(file);
    }

    /** Owner may read, write and list; nobody else has any access. */
    public static void chmod0700(File file) throws IOException {
        // setPosixFilePermissions throws UnsupportedOperationException where the file system is
        // not POSIX.
        java.nio.file.Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwx------"));
    }

    /** Owner may read and write; nobody else has any access. */
    public static void chmod0600(File file) throws IOException {
        java.nio.file.Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
    }
}
