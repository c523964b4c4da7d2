/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.build.core.scannerconfig;

import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;

/** The scanner discovery settings of a configuration, by context. */
public interface ICfgScannerConfigBuilderInfo2Set {
	Map<CfgInfoContext, IScannerConfigBuilderInfo2> getInfoMap();
}
