/*
 * Answers description queries through one lazily created instance. Both values are read at every
 * call from the running workspace and plugin bundle, not cached.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Description of this running instance, given to the RMI clients.
 */
public class MCUIntanceDescription implements IMCURmiIntanceDescription {

	private static MCUIntanceDescription instance;

	public static synchronized MCUIntanceDescription getInstance() {
		if (instance == null) {
			instance = new MCUIntanceDescription();
		}
		return instance;
	}

	@Override
	public String getWorkspaceLocation() {
		// toOSString gives the path with the separators of the host platform.
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	}

	@Override
	public String getVersion() {
		return MCUIdePlugin.getDefault().getBundle().getVersion().toString();
	}
}
