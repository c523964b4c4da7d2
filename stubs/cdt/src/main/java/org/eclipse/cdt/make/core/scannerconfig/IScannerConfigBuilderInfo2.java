/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.runtime.CoreException;

/** Scanner discovery settings: the selected profile and each provider's run command. */
public interface IScannerConfigBuilderInfo2 {
	String getSelectedProfileId();

	String getProviderRunCommand(String providerId);

	void setProviderRunCommand(String providerId, String command);

	void save() throws CoreException;
}
