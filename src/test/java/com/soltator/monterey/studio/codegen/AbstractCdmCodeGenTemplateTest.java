package com.soltator.monterey.studio.codegen;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * The placeholders that every CDM template fills into the generated bundle's metadata.
 */
public class AbstractCdmCodeGenTemplateTest {

    @Test
    public void bundleSymbolicNameComesFromTheOptionsAndBundleNameFromTheProject() {
        CdmCodeGenerator options = new CdmCodeGenerator();
        options.setPojoProjectName("Chat Demo");

        // The empty anonymous subclass only makes the abstract template instantiable. The
        // inherited replacements are under test.
        Map<String, String> replacements = new AbstractCdmCodeGenTemplate() {}.getDefaultReplacements(options);

        assertEquals(options.getBundleSymbolicName(), replacements.get("bundleSymbolicName"));
        assertEquals("Chat Demo", replacements.get("bundleName"));
    }
}
