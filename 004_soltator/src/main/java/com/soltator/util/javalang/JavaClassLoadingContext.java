package com.soltator.util.javalang;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Loads everything from one class loader; bundle prefixes on names are ignored.
 */
public class JavaClassLoadingContext implements ClassLoadingContext {

    private final ClassLoader classLoader;

    public JavaClassLoadingContext(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // The prefix is dropped so names written by an OSGi context still load here, all from the
        // one loader. The true argument runs static initializers.
        return Class.forName(JarUrlUtils.stripBundlePrefix(className), true, classLoader);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // The marker is removed first; otherwise "osgi" would be read as a bundle prefix.
        String path = JarUrlUtils.stripBundlePrefix(JarUrlUtils.stripOsgiResourceMarker(name));
        // The leading slash is removed because ClassLoader resource names are relative.
        return classLoader.getResources(path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        return clazz.getName();
    }

    @Override
    public String toString() {
        return "JavaClassLoadingContext["+classLoader+"]";
    }
}
