/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;

/** A build configuration of a project description. */
public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries) throws CoreException, WriteAccessException;

	ICFolderDescription getRootFolderDescription();

	/** Referenced project name to referenced configuration id (a copy). */
	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs) throws WriteAccessException;
}
