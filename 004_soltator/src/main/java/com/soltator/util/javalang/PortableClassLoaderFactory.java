package com.soltator.util.javalang;

import java.io.Serializable;

/**
 * Describes how a node is to make the class loader for new classes; it is sent to the node (in a
 * classpath-update message), so it must be serializable.
 */
public interface PortableClassLoaderFactory extends Serializable {
}
