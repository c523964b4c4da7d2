/*
 * Checks that firmware is found in a local repository folder and installed over HTTP from a small
 * server on the loopback address. Before each test, user.home is pointed into the temporary
 * folder, a one-thread HTTP/1.0 server starts on a free port serving the served folder, and the
 * firmware servers preference is set to its URL. After each test, the server closes and the
 * preference and user.home are restored. The tests build zips with zip, look firmware up through
 * find, and run the HAL installer through install, watching its progress with a proxy monitor that
 * records each call.
 */
package fr.ac6.mcu.ide.utils.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.downloader.Downloader;
import fr.ac6.mcu.ide.utils.downloader.IDownloadTaskMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller.ReturnCode;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;
import fr.ac6.mcu.ide.utils.zip.UnZipManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmware search in local repositories, and firmware install from a server on 127.0.0.1, with the
 * shipped targets database: the HAL firmware of the STM32F4 series is stm32cube_fw_f4_v1130.zip
 * (version 1.13.0), its StdPeriph firmware stm32f4_dsp_stdperiph_lib_v180.zip.
 */
public class HeadlessFirmwareInstallTest {

	/**
	 * The name the installer asks the server for: until a file of this name exists in served, the
	 * download fails.
	 */
	private static final String HAL_ZIP = "stm32cube_fw_f4_v1130.zip";
	/**
	 * The package.properties text that matches the board's series and version; a folder declaring
	 * version 1.12.0 is not found.
	 */
	private static final String HAL_DESCRIPTION = "series=F4\nversion=1.13.0\n";
	private static final String STDPERIPH_ZIP = "stm32f4_dsp_stdperiph_lib_v180.zip";

	@TempDir
	Path tmp;
	private Path served;
	private Path repository;
	private ServerSocket server;
	private String savedHome;

	@BeforeEach
	void startServer() throws IOException {
		// Saved so stopServer can restore it; meanwhile, paths built from user.home point under
		// the temporary folder.
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.resolve("home").toString());
		served = Files.createDirectories(tmp.resolve("served"));
		repository = Files.createDirectories(tmp.resolve("repository"));
		// a plain HTTP server on 127.0.0.1 serving the files of the served folder
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// Serves one connection at a time; once the socket is closed, accept throws and the loop
		// ends.
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// The request line looks like "GET /name HTTP/1.0": its second token, without
					// the leading slash, is resolved against served.
					Path file = served.resolve(in.readLine().split(" ")[1].substring(1));
					// Reads and drops the header lines, up to the blank line that ends them.
					while (!in.readLine().isEmpty()) {
					}
					// A missing file and an empty file both give a zero-length body, so either one
					// is answered with 404.
					byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
					socket.getOutputStream().write(((body.length > 0 ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found")
							+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					socket.getOutputStream().write(body);
				} catch (IOException e) {
					// closed by the test or by the client
				}
			}
		});
		// Daemon, so a thread blocked in accept cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		// Written with a trailing slash; installErrorsAndCancelLeaveTheRepositoryEmpty also tries
		// it without one.
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(MCUIdeResources.PREF_FIRMWARE_SERVERS,
				"http://127.0.0.1:" + server.getLocalPort() + "/");
	}

	@AfterEach
	void stopServer() throws IOException {
		// Closing the socket unblocks accept in the server thread, which then stops.
		server.close();
		MCUIdePlugin.getDefault().getPreferenceStore().setToDefault(MCUIdeResources.PREF_FIRMWARE_SERVERS);
		System.setProperty("user.home", savedHome);
	}

	private static Board board(String id) {
		return MCUIdeResources.getInstance().getBoardFromId(id);
	}

	/** Writes a zip holding the folder root and, in it, the files given as name, content pairs */
	private static void zip(Path zipFile, String root, String... files) throws IOException {
		// The folder entry "root/" comes first, then "root/name" for each pair. The arguments must
		// come in pairs, or files[i + 1] is out of bounds. For example, zip(f, "R", "a", "x")
		// writes "R/" and then "R/a" holding "x".
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile))) {
			out.putNextEntry(new ZipEntry(root + "/"));
			for (int i = 0; i < files.length; i += 2) {
				out.putNextEntry(new ZipEntry(root + "/" + files[i]));
				out.write(files[i + 1].getBytes());
			}
		}
	}

	/**
	 * Searches only the given repository; the test expects null when nothing there matches.
	 */
	private static Path find(Firmware.Type type, Board board, Path repository) {
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(type);
		finder.setTarget(board);
		finder.setSearchPath(new String[] { repository.toString() });
		return finder.getLocalDirectory(null);
	}

	/** Records the monitor calls; once cancelOnDownload and a download started, it asks to stop */
	private static IFirmwareInstallerMonitorAdapter monitor(List<String> calls, boolean cancelOnDownload) {
		// isCanceled returns true only when cancelOnDownload is set and a download start is
		// already recorded. Every other call is recorded by name and returns null, so each other
		// monitor method must return void or an object.
		return (IFirmwareInstallerMonitorAdapter) Proxy.newProxyInstance(IFirmwareInstallerMonitorAdapter.class.getClassLoader(),
				new Class<?>[] { IFirmwareInstallerMonitorAdapter.class }, (proxy, method, args) -> {
					if (method.getName().equals("isCanceled")) {
						return cancelOnDownload && calls.contains("startFirmwareDownloadTask");
					}
					calls.add(method.getName());
					return null;
				});
	}

	private ReturnCode install(Path repository, IFirmwareInstallerMonitorAdapter monitor) {
		// The target, search path and repository are always the same here: the HAL firmware of one
		// board, looked up in and installed into one folder.
		FirmwareInstaller installer = new FirmwareInstallerFactory().getFirmwareInstaller(Firmware.Type.HAL_LIB);
		installer.setTarget(board("stm32f4discovery"));
		installer.setSearchPath(new String[] { repository.toString() });
		installer.setFirmwareRepositoryPath(repository);
		return installer.install(monitor);
	}

	@Test
	void halPackageAndStdPeriphZipFoundInRepository() throws IOException {
		// HAL: a package folder described for the series (or the parent series of a line) and version
		Path otherVersion = Files.createDirectories(repository.resolve("other"));
		// A package for the right series but another version does not match.
		Files.writeString(otherVersion.resolve("package.properties"), "series=F4\nversion=1.12.0\n");
		assertNull(find(Firmware.Type.HAL_LIB, board("stm32f4discovery"), repository));
		Path halPackage = Files.createDirectories(repository.resolve("hal"));
		Files.writeString(halPackage.resolve("package.properties"), HAL_DESCRIPTION);
		assertEquals(halPackage, find(Firmware.Type.HAL_LIB, board("stm32f4discovery"), repository));
		// A board of another line resolves to the same package through its parent series.
		assertEquals(halPackage, find(Firmware.Type.HAL_LIB, board("nucleo-f429zi"), repository));

		// StdPeriph: the zip, then the folder it holds, wherever it is in the repository
		Path stdPeriphRoot = Files.createDirectories(repository.resolve("any").resolve("StdPeriph_Lib_V1.8.0"));
		// The bare folder alone is not found; once the zip is in the repository root, the folder
		// is returned.
		assertNull(find(Firmware.Type.STD_PERIPH_LIB, board("stm32f4discovery"), repository));
		zip(repository.resolve(STDPERIPH_ZIP), "StdPeriph_Lib_V1.8.0");
		assertEquals(stdPeriphRoot, find(Firmware.Type.STD_PERIPH_LIB, board("stm32f4discovery"), repository));
	}

	@Test
	void installDownloadsUnzipsAndMovesIntoRepository() throws IOException {
		zip(served.resolve(HAL_ZIP), "FW_F4_V1.13.0", "package.properties", HAL_DESCRIPTION, "readme.txt", "HAL");
		List<String> calls = new ArrayList<String>();
		assertEquals(ReturnCode.SUCCESS, install(repository, monitor(calls, false)));
		// Only checks that these calls happened, not their order or count.
		assertTrue(calls.containsAll(List.of("startFirmwareDownloadTask", "startFirmwareUnZipTask", "startPostInstallCleanUpTask")), calls.toString());

		// the firmware and its zip, nothing else (the temporary folder is gone)
		assertEquals(List.of("FW_F4_V1.13.0", HAL_ZIP), List.of(repository.toFile().list()).stream().sorted().toList());
		assertEquals("HAL", Files.readString(repository.resolve("FW_F4_V1.13.0").resolve("readme.txt")));
		assertEquals(repository.resolve("FW_F4_V1.13.0"), find(Firmware.Type.HAL_LIB, board("stm32f4discovery"), repository));
	}

	@Test
	void installErrorsAndCancelLeaveTheRepositoryEmpty() throws IOException {
		// A repository folder that does not exist is rejected before anything is downloaded.
		assertEquals(ReturnCode.ERROR__FIRMWARE_INPUT_BAD_REPOSITORY_PATH, install(tmp.resolve("missing"), null));

		// unknown file on the server
		assertEquals(ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE, install(repository, null));
		assertEquals(0, repository.toFile().list().length);
		// the same, with the server written without its trailing slash
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(MCUIdeResources.PREF_FIRMWARE_SERVERS,
				"http://127.0.0.1:" + server.getLocalPort());
		assertEquals(ReturnCode.DOWNLOAD_REMOTE_HOST_ACCESS_ISSUE, install(repository, null));

		Files.writeString(served.resolve(HAL_ZIP), "not a zip");
		// The download succeeds, but unzipping fails and leaves nothing behind.
		assertEquals(ReturnCode.ERROR__UNZIP_INCORRECT_FILE, install(repository, null));
		assertEquals(0, repository.toFile().list().length);

		zip(served.resolve(HAL_ZIP), "FW_F4_V1.13.0", "package.properties", HAL_DESCRIPTION);
		// The monitor starts asking to cancel once the download has begun.
		assertEquals(ReturnCode.ERROR__ENDUSER_INTERRUPTED, install(repository, monitor(new ArrayList<String>(), true)));
		assertEquals(0, repository.toFile().list().length);
	}

	@Test
	void cancelledDownloadCanBeDoneAgain() throws IOException {
		zip(served.resolve(HAL_ZIP), "FW_F4_V1.13.0", "package.properties", HAL_DESCRIPTION);
		// Uses the servers read from the preference set in startServer.
		Downloader downloader = new Downloader(HAL_ZIP, MCUIdeResources.getInstance().getListServers(), null, null);
		IDownloadTaskMonitorAdapter cancel = (IDownloadTaskMonitorAdapter) Proxy.newProxyInstance(IDownloadTaskMonitorAdapter.class.getClassLoader(),
				new Class<?>[] { IDownloadTaskMonitorAdapter.class }, (proxy, method, args) -> method.getName().equals("isCanceled") ? true : null);
		// Cancelled at once; the second call, with no monitor, must still fetch the whole file
		// byte for byte.
		assertEquals(Downloader.ReturnCode.ERROR__ENDUSER_INTERRUPTED, downloader.download(repository.toString(), cancel));
		assertEquals(Downloader.ReturnCode.SUCCESS, downloader.download(repository.toString(), null));
		assertArrayEquals(Files.readAllBytes(served.resolve(HAL_ZIP)), Files.readAllBytes(repository.resolve(HAL_ZIP)));
	}

	@Test
	void zipNoLongerValidAfterOpeningHoldsNothing() throws IOException {
		zip(served.resolve(HAL_ZIP), "FW_F4_V1.13.0", "package.properties", HAL_DESCRIPTION);
		// Opened on a valid zip whose file is then overwritten, so every later read finds nothing
		// and extraction writes nothing.
		UnZipManager unZipManager = new UnZipManager(served.resolve(HAL_ZIP));
		Files.writeString(served.resolve(HAL_ZIP), "not a zip");
		assertNull(unZipManager.getRootDirectory());
		assertNull(unZipManager.getEntry(Path.of("FW_F4_V1.13.0", "package.properties")));
		assertFalse(unZipManager.extract(repository, true));
		assertEquals(0, repository.toFile().list().length);
	}
}
