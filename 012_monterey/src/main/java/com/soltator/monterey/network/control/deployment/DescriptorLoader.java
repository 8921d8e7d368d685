/*
 * Turns a descriptor location into a VirtualResource and hands its contents to DescriptorParser. A
 * string location goes through findResource, which tries, in order, the osgi: prefix, a parseable
 * URL, and then a file path. The URL overload wraps its argument directly. Both overloads derive a
 * confFile name and delegate to loadDescriptor(VirtualResource, String), which opens the stream,
 * parses it and always closes it. A null or blank string path yields null rather than an
 * exception.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DescriptorLoader {
    
    private static final Logger LOG = Loggers.getLogger(DescriptorLoader.class);

    /**
     * isOsgiPath tests for this prefix, colon included, so the prefix alone is not enough to
     * choose the OSGi route.
     */
    public static final String OSGI_RESOURCE_PREFIX = "osgi"+":";
    public static final String OSGI_RESOURCE_PREFIX_NO_COLON = "osgi";
    
    /** 
     * Loads an application descriptor (config) file from an OSGi resource path, a URL,
     * an absolute path or a path relative to the working dir
     */ 
    public static MontereyDeploymentDescriptor loadDescriptor(String descriptorPath) throws IOException {
        VirtualResource resource = findResource(descriptorPath);
        // Only the last path component is kept as the name: "/etc/app/My.conf" gives "My.conf",
        // and a null path gives null.
        String confFile = (descriptorPath == null) ? null : new File(descriptorPath).getName();
        return loadDescriptor(resource, confFile);
    }
    
    /**
     * Loads an application descriptor (config) file from a URL.
     */
    public static MontereyDeploymentDescriptor loadDescriptor(URL descriptorPath) throws IOException {
        VirtualResource resource = new VirtualResource(descriptorPath);
        // URL.getFile returns the path plus any query part, not just the last name;
        // "file:/a/b.conf" gives "/a/b.conf".
        String confFile = descriptorPath.getFile();
        return loadDescriptor(resource, confFile);
    }

    /**
     * A null resource returns null. Parse and I/O failures are rethrown as an IOException naming
     * the resource, while KnownRuntimeException passes through unwrapped.
     */
    public static MontereyDeploymentDescriptor loadDescriptor(VirtualResource resource, String confFile) throws IOException {
        if (resource != null) {
            InputStream stream = null;
            try {
                stream = resource.getAsStream();
                return DescriptorParser.parseDeploymentDescriptor(new InputStreamReader(stream), confFile);
            } catch (IOException e) {
                throw new IOException("Cannot parse deployment descriptor "+resource, e);
            } catch (KnownRuntimeException e) {
                // Rethrowing here keeps this exception type out of the broader RuntimeException
                // branch, which would wrap it.
                throw e;
            } catch (RuntimeException e) {
                throw new IOException("Cannot parse deployment descriptor "+resource, e);
            } finally {
                // A failure while closing is only logged, so it never replaces the parsed result
                // or the exception already propagating.
                try {
                    if (stream != null)
                        stream.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Problem closing stream for "+resource, e);
                }
            }
        } else {
            return null;
        }
    }

    private static VirtualResource findResource(String descriptorPath) throws IOException {
        // A blank path counts the same as null: no resource, and loadDescriptor then returns null.
        if (descriptorPath == null || descriptorPath.trim().length() == 0) {
            return null;
        } else if (isOsgiPath(descriptorPath)) {
            // The whole path, prefix included, goes to the default class loading context's
            // getResources.
            Enumeration<URL> urls = ClassLoadingContext.Defaults.getDefaultClassLoadingContext().getResources(descriptorPath);
            VirtualResource result = null;
            if (urls != null && urls.hasMoreElements()) {
                result = new VirtualResource(urls.nextElement());
                // Only the first match is used; further matches cause a warning, not a failure.
                if (urls.hasMoreElements())
                    LOG.warning("Multiple OSGi resources found matching " + descriptorPath);
            } else
                throw new IOException("No resource found for path " + descriptorPath);
            return result;
        } else if(isValidUrl(descriptorPath)) {
            try {
                // isValidUrl has already built this same URL, so the catch only satisfies the
                // checked exception.
                return new VirtualResource(new URL(descriptorPath));
            } catch (MalformedURLException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            // Anything that is neither OSGi nor a URL is treated as a file path, resolved against
            // the working directory when relative. Each failed check (existence, being a regular
            // file, readability) gets its own message.
            File descriptorFile = new File(descriptorPath);
            if (!descriptorFile.exists())
                throw new FileNotFoundException("Deployment descriptor file does not exist: "+descriptorFile);
            if (!descriptorFile.isFile())
                throw new FileNotFoundException("Deployment descriptor is not a file: "+descriptorFile);
            if (!descriptorFile.canRead())
                throw new IOException("Deployment descriptor file is unreadable: "+descriptorFile);
            return new VirtualResource(descriptorFile);
        }
    }

    /**
     * A string is a URL exactly when java.net.URL accepts it, which requires a recognised
     * protocol. "conf/app.conf" has no protocol, so it fails here and takes the file branch.
     */
    private static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static boolean isOsgiPath(String path) {
        return path.startsWith(OSGI_RESOURCE_PREFIX);
    }
}
