package com.soltator.util.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The bundle check that the deploy dialog and the headless deploy run on each chosen jar. */
public class OsgiUtilsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void plainJarsAreRefusedWithIOExceptionAndBundlesNamed() throws Exception {
        Manifest plain = new Manifest();
        plain.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Manifest bundle = new Manifest();
        bundle.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The directive after ";" is dropped from the derived name, as the assert shows.
        bundle.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.core;singleton:=true");
        // Both a jar with no manifest and a manifest without Bundle-SymbolicName must be refused.
        for (File jar : new File[] {jar("no-manifest.jar", null), jar("no-name.jar", plain)}) {
            try {
                OsgiUtils.checkValidOsgiBundle(jar);
                fail("accepted " + jar);
            } catch (IOException e) {
                // what the deploy dialog shows
            }
        }
        assertEquals("com.example.core", OsgiUtils.deriveSymbolicNameFrom(jar("bundle.jar", bundle)));
    }

    private File jar(String name, Manifest manifest) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (JarOutputStream out = (manifest != null) ? new JarOutputStream(new FileOutputStream(file), manifest) : new JarOutputStream(new FileOutputStream(file))) {
            // Every jar gets an entry, so even the one without a manifest is not empty.
            out.putNextEntry(new ZipEntry("a.txt"));
        }
        return file;
    }
}
