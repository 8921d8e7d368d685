package com.soltator.util.io;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The contents of a file, a URL or a byte array, read when asked for. When serialized, the
 * contents are read and sent as bytes, so the receiver does not need the original file or URL.
 */
public class VirtualResource implements Serializable {

    private static final long serialVersionUID = 6046301549417787466L;

    private final File file;
    private final URL url;
    private final byte[] bytes;

    public VirtualResource(File file) {
        this(file, null, null);
    }

    public VirtualResource(URL url) {
        this(null, url, null);
    }

    public VirtualResource(byte[] bytes) {
        this(null, null, bytes);
    }

    /**
     * Exactly one of file, url and bytes is non-null for an instance made by the public
     * constructors. The getters test them in a fixed order and rely on that.
     */
    private VirtualResource(File file, URL url, byte[] bytes) {
        this.file = file;
        this.url = url;
        this.bytes = bytes;
    }

    /**
     * A new stream over the contents; the caller closes it.
     */
    public InputStream getAsStream() throws IOException {
        if (file != null) return new FileInputStream(file);
        if (url != null) return url.openStream();
        return new ByteArrayInputStream(bytes);
    }

    public byte[] getAsBytes() throws IOException {
        // Returns the held array itself, not a copy, so a caller that writes into it changes these
        // contents.
        if (bytes != null) return bytes;
        if (file != null) return Files.toByteArray(file);
        InputStream in = url.openStream();
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * The file itself, or for a file: URL the file it names; other contents are written to a new
     * temp file.
     */
    public File getAsFile() throws IOException {
        if (file != null) return file;
        // Only a file: URL maps to a local File. Any other protocol is read and written to a temp
        // file.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException("Invalid file URL "+url, e);
            }
        }
        // Every call writes a new temp file, even for the same instance.
        return FileUtils.makeTempFileOnDisk("virtualresource", getAsBytes());
    }

    /**
     * Called by serialization in place of this object. A byte-backed instance is written as it is.
     * A file or URL instance is replaced by one holding its bytes, read now.
     */
    private Object writeReplace() throws ObjectStreamException {
        if (bytes != null) return this;
        try {
            return new VirtualResource(getAsBytes());
        } catch (IOException e) {
            // writeReplace may throw only ObjectStreamException, so a read failure leaves as an
            // unchecked exception.
            throw new IllegalStateException("Cannot read contents of "+this+" to serialize it", e);
        }
    }

    @Override
    public String toString() {
        if (file != null) return "VirtualResource["+file+"]";
        if (url != null) return "VirtualResource["+url+"]";
        return "VirtualResource["+bytes.length+" bytes]";
    }
}
