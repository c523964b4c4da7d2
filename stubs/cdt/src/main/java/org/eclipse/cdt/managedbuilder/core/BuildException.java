/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A build model error (for instance reading a non-string option as a string). */
public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
