/*
 * Template that overrides only two capability flags, reporting that neither the pojo package root
 * nor the segments may be modified.
 */
package com.soltator.monterey.studio.codegen.templates;

import com.soltator.monterey.studio.codegen.AbstractCdmCodeGenTemplate;

public class NothingTemplate extends AbstractCdmCodeGenTemplate {

	public NothingTemplate() {
	}

	@Override
    public boolean canModifyPojoPackageRoot() {
        return false;
    }
	
	@Override
    public boolean canModifySegments() {
        return false;
    }

}
