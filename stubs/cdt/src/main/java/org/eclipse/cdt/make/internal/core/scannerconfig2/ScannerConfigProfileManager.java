/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/** Gives the profile instances; their collector's cleaning forgets the project's saved information. */
public class ScannerConfigProfileManager {
	private static final ScannerConfigProfileManager INSTANCE = new ScannerConfigProfileManager();

	private static class Collector implements IScannerInfoCollector, IScannerInfoCollectorCleaner {
		@Override
		public void deleteAll(IResource resource) {
			DiscoveredScannerInfoStore.getInstance().removeDiscoveredScannerInfo(resource.getProject());
		}
	}

	public static ScannerConfigProfileManager getInstance() {
		return INSTANCE;
	}

	/**
	 * profileId and context are ignored; CDT picks the profile by its id.
	 */
	public SCProfileInstance getSCProfileInstance(IProject project, InfoContext context, String profileId) {
		return new SCProfileInstance(new Collector());
	}
}
