/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** A tool-chain option: its own value, or else its super-class's. */
public interface IOption {
	String getId();

	String getName();

	IOption getSuperClass();

	/** A String (an enumerated option holds the id of its value) or a Boolean. */
	Object getValue();

	String getStringValue() throws BuildException;
}
