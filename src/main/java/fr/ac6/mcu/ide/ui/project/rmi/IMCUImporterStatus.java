package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Result of {@link IMCURmiProjectImporter#testImportProject(String)}, bound as "ImportStatus".
 */
public interface IMCUImporterStatus extends Remote {

	/** A project with the same name is already in the workspace */
	public boolean isExist() throws RemoteException;

	/** The import (or the refresh of the existing project) can be done */
	public boolean isDoable() throws RemoteException;

	/** Why the import is not doable or what it will do instead, or null */
	public String getErrorMessage() throws RemoteException;
}
