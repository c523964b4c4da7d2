package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Describes the running instance, bound as "InstanceDescription", so that a client can pick the
 * right one among the ports of the range.
 */
public interface IMCURmiIntanceDescription extends Remote {

	/** Location of the workspace the projects are imported into */
	public String getWorkspaceLocation() throws RemoteException;

	/** Version of the plugin */
	public String getVersion() throws RemoteException;
}
