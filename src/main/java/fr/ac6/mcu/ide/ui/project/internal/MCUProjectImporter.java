package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Java RMI server instance dedicated to perform the import of an external
 * project into SystemWorkbench.
 *
 * The SystemWorkbench server tries to bind on a port within the range specified
 * by {@link IMCURmiProjectImporter#PROJECT_IMPORTER_RANGE}
 */
public class MCUProjectImporter implements IMCURmiProjectImporter {

	/**
	 * Created on first call to getInstance without locking, so concurrent first calls from
	 * different threads could each build an instance; the RMI export and the command-line path
	 * both go through getInstance.
	 */
	private static MCUProjectImporter instance;
	/**
	 * Set only inside the workspace operation when a new project is created; it is reset at the
	 * start of each import, so a refresh of an existing project never shows the success dialog.
	 */
	private boolean creationDone;

	public static MCUProjectImporter getInstance() {
		if (instance == null) {
			instance = new MCUProjectImporter();
		}
		return instance;
	}

	@Override
	public long getAPIVersion() {
		// API magic number
		return 2;
	}

	/**
	 * Receive the path to a project descriptor or project directory. A
	 * ".project" file is expected.
	 */
	@Override
	public void importProject(String path) throws RemoteException {

		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String
				.format("Receive RMI request to import the project '%s'", path));
		// Runs the whole import on the RMI call thread; the syncExec below blocks this remote call
		// until the workspace operation has finished on the UI thread.
		importProjectImpl(path);
	}

	/**
	 * Accepts either a directory or any file inside it; a file path is resolved to the ".project"
	 * beside it, so passing ".cproject" or ".osx.project" also works.
	 */
	public void importProjectImpl(final String path) {

		try {
			creationDone = false;
			File descriptorDotProjectFile;
			File projectFile = new File(path);
			if (projectFile.isFile()) {
				descriptorDotProjectFile = new File(projectFile.getParentFile(), ".project");
			} else {
				descriptorDotProjectFile = new File(projectFile, ".project");
			}

			// Show the window to the user (if the workbench exists !)
			//
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						// Only the first workbench window is raised; an empty window array or a
						// missing workbench throws, which is logged and does not stop the import.
						PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
					} catch (Exception ex) {
						MCUIdePlugin.logException(ex);
					}
				}
			});

			// Parameters errors
			//
			if (!descriptorDotProjectFile.isFile()) {
				display(SWT.ICON_ERROR, "Project not found...",
						String.format("The path '%s' does not refer to a valid Eclipse project location: a .project is expected",
								descriptorDotProjectFile.getParent()));
				// Nothing has been changed yet, so returning here leaves the workspace untouched;
				// the error dialog is shown asynchronously on the UI thread.
				return;
			}

			// Does the project already exist into the workspace ?
			//
			final IProjectDescription description = ResourcesPlugin.getWorkspace()
					.loadProjectDescription(new Path(descriptorDotProjectFile.getAbsolutePath()));
			// The workspace handle is looked up by the name inside the descriptor, not by the
			// folder name, so two folders with the same project name map to one handle.
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());

			// Creation operation
			//
			WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {

				// Create is skipped for an existing project, so an import of a known project only
				// opens and refreshes it; open and refreshLocal are harmless when already open.
				public void execute(final IProgressMonitor monitor) throws CoreException {
					try {

						if (monitor.isCanceled()) {
							throw new OperationCanceledException();
						}

						// Create the project if needed
						//
						if (!project.exists()) {
							project.create(description, monitor);
							creationDone = true;
						}

						// Update it
						//
						project.open(monitor);

						// Refresh everything !
						//
						project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

						if (monitor.isCanceled()) {
							throw new OperationCanceledException();
						}
					} finally {
						// Called in finally so the monitor is closed even on cancel or a
						// CoreException from create, open or refresh.
						monitor.done();
					}
				}
			};

			// syncExec rather than asyncExec so that creationDone is set before the success
			// message below is decided.
			Display.getDefault().syncExec(new Runnable() {

				public void run() {

					// The workbench may be null
					//
					try {

						// Show a busy cursor and perform the operation
						//
						PlatformUI.getWorkbench().getProgressService().busyCursorWhile(operation);

					} catch (InterruptedException exception) {
						// A cancelled operation surfaces here as InterruptedException and is only
						// logged; no dialog is shown.
						MCUIdePlugin.logException(exception);

					} catch (InvocationTargetException exception) {
						// CoreExceptions thrown inside execute arrive wrapped, so the user sees
						// the message of the wrapped exception.
						display(SWT.ICON_ERROR, "Internal error...", exception.getTargetException().getMessage());
					}
				}
			});

			// On Mac OS X, remove the given file if it is a CubeMX
			// file ('.osx.project')
			//
			if (Platform.getOS().equals(Platform.OS_MACOSX)) {
				projectFile = new File(path);
				if (projectFile.getName().equals(".osx.project")) {
					// The delete result is not checked, so the "Deleted" debug line is written
					// even when the file could not be removed.
					projectFile.delete();
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String
							.format("Deleted CubeMX file '%s'", path));
				} else {
					MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String
							.format("'%s' not deleted, not a CubeMX file", path));

				}
			}

			// Communicate that we're done !
			//
			if (creationDone) {
				// Only a newly created project gets this dialog; refreshes stay silent apart from
				// the debug log.
				display(SWT.ICON_INFORMATION, "Operation completed...",
						String.format("Successfully imported the project '%s' into the workspace.", description.getName()));
			}
			MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String
					.format("Imported/refreshed project '%s'", path));

		} catch (CoreException ex) {
			// An unreadable or malformed descriptor: the user is told, as for a missing one
			MCUIdePlugin.logException(ex);
			display(SWT.ICON_ERROR, "Project not found...", ex.getMessage());
		}
	}

	private void display(final int style, final String title, final String message) {
		// Runs the dialog directly when already on the UI thread, because asyncExec from that
		// thread would delay it until after the current event finishes.
		if (Display.getDefault().getThread() == Thread.currentThread()) {
			showMessageDialog(style, title, message);
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					showMessageDialog(style, title, message);
				}
			});
		}

	}

	/**
	 * Read-only check before an import: nothing in the workspace is created or changed here.
	 */
	@Override
	public IMCUImporterStatus testImportProject(String path) throws RemoteException {
		// Does the project already exist into the workspace ?
		//
		File descriptorDotProjectFile;
		File projectFile = new File(path);
		if (projectFile.isFile()) {
			descriptorDotProjectFile = new File(projectFile.getParentFile(), ".project");
		} else {
			descriptorDotProjectFile = new File(projectFile, ".project");
		}
		try {
			final IProjectDescription description = ResourcesPlugin.getWorkspace()
					.loadProjectDescription(new Path(descriptorDotProjectFile.getAbsolutePath()));
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(description.getName());

			// Check if the project, if it already exists, is linked with the same
			// location or not
			//
			if (project.exists()) {
				// An existing project counts as the same one only when its location is the folder of
				// the descriptor; any other location is reported as not doable. Descriptions leave
				// out the location at the workspace's default place, so they are not read for it.
				if (project.getLocation().equals(new Path(descriptorDotProjectFile.getAbsolutePath()).removeLastSegments(1))) {
					// The status is a shared singleton that is reset and refilled on every call,
					// so a second call overwrites the status returned by the first.
					return MCUImporterStatus
							.getInstance()
							.reset()
							.setExist(true)
							.setDoable(true)
							.setErrorMessage(
									"This project already exists into the workspace, a refresh will be performed instead");
				} else {
					return MCUImporterStatus
							.getInstance()
							.reset()
							.setExist(true)
							.setDoable(false)
							.setErrorMessage(
									"A project with this name already exists into the workspace, but refers to another location '"
											+ project.getLocationURI().getPath() + "'");
				}
			}

		} catch (CoreException e) {
			MCUIdePlugin.log(e);
			// A missing or unreadable descriptor lands here and is reported as neither existing
			// nor doable, with the CoreException message.
			return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(false).setErrorMessage(e.getMessage());
		}
		// No project by that name exists yet, so a fresh import can proceed.
		return MCUImporterStatus.getInstance().reset().setExist(false).setDoable(true);
	}

	/**
	 * To be called only inside a SWT Runnable.
	 */
	private void showMessageDialog(final int style, final String title, final String message) {
		try {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			// Any style other than error or information shows nothing.
			switch (style) {
			case SWT.ICON_ERROR:
				MessageDialog.openError(shell, title, message);
				break;
			case SWT.ICON_INFORMATION:
				MessageDialog.openInformation(shell, title, message);
				break;
			}
		} catch (Exception e) {
			MCUIdePlugin.logException(e);
		}
	}

	/**
	 * Bit 0x01 of level asks for a dialog and bit 0x10 marks an error; for example 0x11 shows an
	 * error dialog, 0x10 only writes to the error log, 0x01 shows an information dialog, and 0x00
	 * is only debug-logged.
	 */
	@Override
	public void report(int level, String message, String title) throws RemoteException {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer/client", String.format("[CLIENT LOG] '%s'", message));
		int style;

		//
		// Report to the user, if needed
		//
		if ((level & 1) == 1) {
			if ((level & 0x10) == 0x10) {
				style = SWT.ICON_ERROR;
			} else {
				style = SWT.ICON_INFORMATION;
			}
			display(style, title, message);

		} else if ((level & 0x10) == 0x10) {
			MCUIdePlugin.logErrorMessage(message);
		}
	}
}
