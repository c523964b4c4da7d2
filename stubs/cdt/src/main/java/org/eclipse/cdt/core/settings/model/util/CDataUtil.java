/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/** Settings helpers. */
public class CDataUtil {
	/**
	 * Excludes (or includes back) a resource, given by its workspace full path, from the source
	 * entries: an exclusion pattern relative to the source folder holding it is added (or
	 * removed); a source folder itself is dropped when excluded.
	 */
	public static ICSourceEntry[] setExcluded(IPath path, boolean isFolder, boolean excluded, ICSourceEntry[] entries)
			throws CoreException {
		List<ICSourceEntry> result = new ArrayList<>();
		for (ICSourceEntry entry : entries) {
			IPath root = entry.getFullPath();
			if (excluded && root.equals(path))
				continue;
			if (root.isPrefixOf(path) && !root.equals(path)) {
				IPath pattern = path.removeFirstSegments(root.segmentCount()).makeRelative();
				List<IPath> patterns = new ArrayList<>(Arrays.asList(entry.getExclusionPatterns()));
				patterns.remove(pattern);
				if (excluded)
					patterns.add(pattern);
				entry = new CSourceEntry(entry.getValue(), patterns.toArray(new IPath[0]), entry.getFlags());
			}
			result.add(entry);
		}
		return result.toArray(new ICSourceEntry[0]);
	}
}
