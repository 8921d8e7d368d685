/*
 * Property tester for the Eclipse expression framework that logs each instance it creates at info
 * level; its test method returns false for any receiver, property and arguments.
 */
package com.soltator.monterey.studio.util;

import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IFileEditorInput;

public class MontereyEclipsePropertyTester extends PropertyTester {

	private static final Logger LOG = LoggingUtils.getLoggerForClass();

	public MontereyEclipsePropertyTester() {
		LOG.info("property testered instantiated " + this);
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		boolean isFileEditorInput = (receiver instanceof IFileEditorInput);
		return false;
	}
}
