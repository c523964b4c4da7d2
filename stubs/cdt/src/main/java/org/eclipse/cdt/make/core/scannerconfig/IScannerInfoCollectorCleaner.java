/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.resources.IResource;

/** A collector whose collected information can be deleted. */
public interface IScannerInfoCollectorCleaner {
	void deleteAll(IResource resource);
}
