/*
 * At workbench startup, schedules a background job that publishes the project importer, instance
 * description and import status objects over RMI, then imports any projects named on the command
 * line. The job exports all three objects and creates a registry on the first usable port in
 * PROJECT_IMPORTER_RANGE, with every server socket bound to the loopback address. Command-line
 * arguments ending in .project or .cproject go through the same importProjectImpl that RMI
 * requests use. The job runs asynchronously, so these command-line imports can run before the RMI
 * server is listening.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.registry.internal.MCURegistry;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

public class MCUProjectImporterStartup implements IStartup {

	/**
	 * RMI opens every server socket for these objects and the registry through this factory, so
	 * they accept connections only from the local machine; a backlog of 0 leaves the queue length
	 * to the JDK default.
	 */
	private static final RMIServerSocketFactory LOOPBACK_SOCKET_FACTORY = new RMIServerSocketFactory() {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	};

	@Override
	public void earlyStartup() {

		// Launch the server on the first free port within a range of ports
		//
		startRMIService();

		MCURegistry.installRegistry(false, true);

		// Also handle arguments on the command-line, if they refer to projects
		handleArguments();
	}

	private void startRMIService() {

		Job starterJob = new Job("Starting RMI Server...") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				boolean started = false;
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Starting RMI Server...");
				// The hostname is set only when unset, so stubs advertise the loopback address
				// while a value given by the user is kept.
				if (System.getProperty("java.rmi.server.hostname") == null) {
					System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
				}

				// Ports are tried from range[0] to range[1] inclusive, and the loop stops after
				// the first port where everything is bound.
				for (int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1] && !started; port++) {
					ServerSocket ss = null;
					try {
						// This plain socket is a probe: a busy port throws BindException and the
						// loop moves on, and it is closed before RMI reuses the port.
						ss = new ServerSocket(port);
						ss.setReuseAddress(true);
						ss.close();
						try {
							// All three objects and the registry share one port, so a client needs
							// only that port and the names "ProjectImporter",
							// "InstanceDescription" and "ImportStatus".
							IMCURmiProjectImporter skeletonImporter = (IMCURmiProjectImporter) UnicastRemoteObject
									.exportObject(MCUProjectImporter.getInstance(), port, null, LOOPBACK_SOCKET_FACTORY);
							IMCURmiIntanceDescription skeletonDescription = (IMCURmiIntanceDescription) UnicastRemoteObject
									.exportObject(MCUIntanceDescription.getInstance(), port, null, LOOPBACK_SOCKET_FACTORY);
							IMCUImporterStatus skeletonStatus = (IMCUImporterStatus) UnicastRemoteObject
									.exportObject(MCUImporterStatus.getInstance(), port, null, LOOPBACK_SOCKET_FACTORY);
							Registry registry = LocateRegistry.createRegistry(port, null, LOOPBACK_SOCKET_FACTORY);
							registry.rebind("ProjectImporter", skeletonImporter);
							registry.rebind("InstanceDescription", skeletonDescription);
							registry.rebind("ImportStatus", skeletonStatus);
							started = true;
							MCUIdePlugin.logInfoMessage("Started RMI Server, listening on port " + port);
						} catch (RemoteException ex) {
							// A RemoteException leaves started false, so the next port is tried; the
							// objects already exported on this port are unexported first, or their
							// export on the next port would fail.
							for (Remote object : new Remote[] { MCUProjectImporter.getInstance(), MCUIntanceDescription.getInstance(), MCUImporterStatus.getInstance() }) {
								try {
									UnicastRemoteObject.unexportObject(object, true);
								} catch (NoSuchObjectException e) {
									// not exported yet
								}
							}
							MCUIdePlugin.log(ex);
						}
						// Next port
					} catch (BindException ex1) {
						// Port in use, loop
					} catch (Exception ex2) {
						MCUIdePlugin.log(ex2);
					} finally {
						if (ss != null) {
							try {
								ss.close();
							} catch (IOException e) {
								MCUIdePlugin.log(e);
							}
						}
					}
				}
				// CANCEL_STATUS means no port in the range worked and nothing stays exported.
				return (started) ? Status.OK_STATUS : Status.CANCEL_STATUS;
			}
		};
		starterJob.setSystem(true);
		starterJob.schedule();
	}

	private void handleArguments() {

		String[] args = Platform.getCommandLineArgs();
		if (args == null) {
			return;
		}
		for (String arg : args) {
			// A .cproject path is a file, so importProjectImpl looks for the .project file beside
			// it in the same folder.
			if (arg.endsWith(".cproject") || arg.endsWith(".project")) {
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Importing " + arg
						+ " from command-line argument");
				MCUProjectImporter.getInstance().importProjectImpl(arg);
			}
		}
	}
}
