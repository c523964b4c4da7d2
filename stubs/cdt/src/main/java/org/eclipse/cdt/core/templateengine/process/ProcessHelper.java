/* Stands in for CDT (C/C++ Development Tooling): a plain replacement holding only what the plug-in calls. */
package org.eclipse.cdt.core.templateengine.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Template helpers: file reading, folder creation and $(key) macro expansion. */
public class ProcessHelper {
	private static final Pattern MACRO = Pattern.compile("\\$\\(([^()]+)\\)"); //$NON-NLS-1$

	public static String readFromFile(URL source) throws IOException {
		try (InputStream in = source.openStream()) {
			return new String(in.readAllBytes());
		}
	}

	/** The keys of the $(key) macros found in the text. */
	public static Set<String> getReplaceKeys(String str) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher m = MACRO.matcher(str);
		while (m.find())
			keys.add(m.group(1));
		return keys;
	}

	/** Replaces each $(key) of the given keys that has a value in the map by that value. */
	public static String getValueAfterExpandingMacros(String string, Set<String> macros, Map<String, String> valueStore) {
		for (String key : macros) {
			String value = valueStore.get(key);
			if (value != null)
				string = string.replace("$(" + key + ")", value); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return string;
	}

	/** Creates the folder and its missing parents. */
	public static void mkdirs(IProject projectHandle, IFolder folder) throws CoreException {
		if (folder.exists())
			return;
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder)
			mkdirs(projectHandle, (IFolder) parent);
		folder.create(true, true, null);
	}
}
