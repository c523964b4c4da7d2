package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote project importer, bound as "ProjectImporter" in an RMI registry on the loopback address,
 * on the first free port of {@link #PROJECT_IMPORTER_RANGE}.
 */
public interface IMCURmiProjectImporter extends Remote {

	/** First and last (inclusive) ports tried for the registry */
	public static final int[] PROJECT_IMPORTER_RANGE = { 27100, 27109 };

	/** Version of this remote API, for the client to check before using it */
	public long getAPIVersion() throws RemoteException;

	/** Imports, or refreshes when already there, the project of the given folder or file */
	public void importProject(String path) throws RemoteException;

	/** Tells, without changing anything, whether the import of the given project can be done */
	public IMCUImporterStatus testImportProject(String path) throws RemoteException;

	/** Reports a client message to the user; see the importer for the bits of level */
	public void report(int level, String message, String title) throws RemoteException;
}
