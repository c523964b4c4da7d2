/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.build.core.scannerconfig;

import java.util.Map;

import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IProgressMonitor;

/** Scanner discovery of a configuration: the request is remembered with its saved run commands. */
public class ScannerConfigBuilder {
	/**
	 * flags and monitor are ignored and nothing is discovered. CDT runs scanner discovery here.
	 */
	public static void build(IConfiguration cfg, int flags, IProgressMonitor monitor) {
		for (Map.Entry<CfgInfoContext, IScannerConfigBuilderInfo2> e : CfgScannerConfigProfileManager
				.getCfgScannerConfigBuildInfo(cfg).getInfoMap().entrySet()) {
			CfgDiscoveredPathManager.getInstance().updateDiscoveredInfo(e.getKey(),
					((CfgScannerConfigProfileManager.BuilderInfo) e.getValue()).getSavedRunCommands());
		}
	}
}
