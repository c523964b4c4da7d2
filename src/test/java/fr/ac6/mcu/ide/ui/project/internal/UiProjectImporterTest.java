/*
 * Tests the project importer published over RMI. It finds this workspace's importer by scanning
 * the loopback registries in the importer's port range, then tests and imports project folders and
 * reports an error through it. Every remote call runs on a helper thread through remote() while
 * the UI thread keeps dispatching. A repeating timer records and closes each message dialog, so
 * the titles shown can be compared in order. Projects made by the tests are deleted afterwards;
 * their folders are in the temporary directory.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.ui.project.registry.internal.MCURegistry;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project import by an RMI client on the loopback address, against the importer the workbench
 * startup published.
 */
public class UiProjectImporterTest {

	@TempDir
	Path tmp;
	private Display display;
	/** Titles of the message dialogs shown, each closed as soon as it opens */
	private final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Read by the timer on each tick; once false, the timer stops re-arming itself.
	 */
	private boolean closing;

	@BeforeEach
	void closeDialogs() {
		display = Display.getCurrent();
		closing = true;
		// Runs every 50 ms while closing is set; the ticks also wake display.sleep() in the
		// waiting loops below.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace windows store themselves as their shell's data, which picks out the
					// message dialogs among the shells.
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						dialogs.add(shell.getText());
						((MessageDialog) shell.getData()).close();
					}
				}
				if (closing) {
					display.timerExec(50, this);
				}
			}
		});
	}

	@AfterEach
	void cleanUp() throws Exception {
		closing = false;
		for (String name : new String[] { "rmiImported", "rmiOther" }) {
			// Removes only the workspace entries (content false); the imported folders go with the
			// temporary directory.
			ResourcesPlugin.getWorkspace().getRoot().getProject(name).delete(false, true, null);
		}
	}

	/** Runs a client call off the UI thread, which keeps dispatching for the importer meanwhile. */
	private <T> T remote(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		// The call runs on its own thread so the UI thread stays free to dispatch any work the
		// importer hands it; wake() ends the sleep so the loop sees that the task is done.
		new Thread(() -> {
			task.run();
			display.wake();
		}).start();
		while (!task.isDone()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// get() returns the call's value or throws its failure wrapped in an ExecutionException.
		return task.get();
	}

	private void spinUntil(Callable<Boolean> condition) throws Exception {
		// Gives up silently after 20 s; callers assert the expected state afterwards.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private IMCURmiProjectImporter findImporter() throws Exception {
		IMCURmiProjectImporter[] found = new IMCURmiProjectImporter[1];
		spinUntil(() -> {
			int[] range = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE;
			// Ports are tried from range[0] to range[1] inclusive, stopping at the first registry
			// whose instance reports this workspace's location.
			for (int port = range[0]; port <= range[1] && found[0] == null; port++) {
				try {
					// another running instance may hold a port of the range: take this workspace's one
					Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
					if (((IMCURmiIntanceDescription) registry.lookup("InstanceDescription")).getWorkspaceLocation()
							.equals(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()))
						found[0] = (IMCURmiProjectImporter) registry.lookup("ProjectImporter");
				} catch (Exception e) {
					// not this port, or not started yet
				}
			}
			return found[0] != null;
		});
		assertNotNull(found[0], "no importer registry on 127.0.0.1 in the port range");
		return found[0];
	}

	private Path projectFolder(String folder, String name) throws IOException {
		Path dir = Files.createDirectories(tmp.resolve(folder));
		Files.writeString(dir.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>"
				+ name + "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		return dir;
	}

	@Test
	void clientTestsImportsRefreshesAndReports() throws Exception {
		IMCURmiProjectImporter importer = findImporter();
		assertEquals(2, (long) remote(() -> importer.getAPIVersion()));
		// The startup also recorded this instance for the outside tools
		Properties record = new Properties();
		// MCURegistry's file is a properties file whose workspace key holds this workspace's
		// location.
		try (InputStream in = new FileInputStream(MCURegistry.getRegistryFile())) {
			record.load(in);
		}
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), record.getProperty("workspace"));

		Path dir = projectFolder("imported", "rmiImported");
		// A folder holding only a .project whose project is not in the workspace is reported as
		// not existing and importable.
		IMCUImporterStatus status = remote(() -> importer.testImportProject(dir.toString()));
		assertFalse(remote(() -> status.isExist()));
		assertTrue(remote(() -> status.isDoable()));

		remote(() -> {
			importer.importProject(dir.toString());
			// Void remote calls return null to fit Callable.
			return null;
		});
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("rmiImported");
		assertTrue(project.isOpen());
		// The project is created at the given folder rather than copied into the workspace;
		// canonical files make the two paths comparable.
		assertEquals(dir.toFile().getCanonicalFile(), project.getLocation().toFile().getCanonicalFile());
		spinUntil(() -> dialogs.contains("Operation completed..."));
		assertEquals(List.of("Operation completed..."), dialogs);

		// A second import, here of the .cproject beside it, refreshes the existing project
		Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n");
		Files.writeString(dir.resolve(".cproject"), "<cproject/>\n");
		// Given a file, the importer works on the folder that holds it, and the project name
		// already in the workspace marks it as existing yet importable.
		IMCUImporterStatus again = remote(() -> importer.testImportProject(dir.resolve(".cproject").toString()));
		assertTrue(remote(() -> again.isExist() && again.isDoable()));
		remote(() -> {
			importer.importProject(dir.resolve(".cproject").toString());
			return null;
		});
		assertTrue(project.getFile("main.c").exists());

		remote(() -> {
			// The third argument becomes the title of the dialog shown, recorded after the first
			// one.
			importer.report(0x11, "generation failed", "Client error");
			return null;
		});
		spinUntil(() -> dialogs.contains("Client error"));
		assertEquals(List.of("Operation completed...", "Client error"), dialogs);
	}

	@Test
	void refusesFolderWithoutProjectOrNameTakenElsewhere() throws Exception {
		IMCURmiProjectImporter importer = findImporter();
		Path empty = Files.createDirectories(tmp.resolve("empty"));
		// A folder without a .project cannot be imported, and the status carries an error message;
		// importing it anyway shows the not-found dialog.
		IMCUImporterStatus status = remote(() -> importer.testImportProject(empty.toString()));
		assertFalse(remote(() -> status.isDoable()));
		assertNotNull(remote(() -> status.getErrorMessage()));
		remote(() -> {
			importer.importProject(empty.toString());
			return null;
		});
		spinUntil(() -> dialogs.contains("Project not found..."));
		assertEquals(List.of("Project not found..."), dialogs);

		remote(() -> {
			importer.importProject(projectFolder("first", "rmiOther").toString());
			return null;
		});
		Path second = projectFolder("second", "rmiOther");
		// A name held by a project at another location counts as existing but not importable.
		IMCUImporterStatus taken = remote(() -> importer.testImportProject(second.toString()));
		assertTrue(remote(() -> taken.isExist()));
		assertFalse(remote(() -> taken.isDoable()));

		// a project at the workspace's default place: its own folder, then another one
		IProject local = ResourcesPlugin.getWorkspace().getRoot().getProject("rmiImported");
		local.create(null);
		local.open(null);
		// The project's own location is importable again; a new folder with the same project name
		// is not.
		IMCUImporterStatus same = remote(() -> importer.testImportProject(local.getLocation().toOSString()));
		assertTrue(remote(() -> same.isExist() && same.isDoable()));
		IMCUImporterStatus elsewhere = remote(() -> importer.testImportProject(projectFolder("third", "rmiImported").toString()));
		assertFalse(remote(() -> elsewhere.isDoable()));
	}
}
