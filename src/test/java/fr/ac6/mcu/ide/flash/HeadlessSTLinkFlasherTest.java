/*
 * Runs STLinkFlasher against the tools copied from stubs/flasher, which keep a simulated board's
 * flash in board/flash.bin and count resets in files of that board folder. Each test copies the
 * tools into a temporary folder and points FLASHER_LOCATION_PROPERTY at it, so files deleted or
 * written by one test never reach another. The tests cover programming, erase and resets, paths
 * holding a space, the choice of an L1 loader by flash size, and how failures come back as codes
 * and messages. The tear down clears the property.
 */
package fr.ac6.mcu.ide.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ST-Link flashing through the flasher stand-in of stubs/flasher, whose simulated board keeps its
 * flash in board/flash.bin.
 */
public class HeadlessSTLinkFlasherTest {

	@TempDir
	Path tmp;
	private Path flasher, board;
	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@BeforeEach
	void setUp() throws Exception {
		// The default location has no space in its path.
		copyStandIn(tmp.resolve("flasher"));
	}

	/** Copies the stand-in into the folder and makes it the flasher location */
	private void copyStandIn(Path folder) throws Exception {
		// The fields follow the latest copy, so a test that copies again checks the board of its
		// own folder.
		flasher = folder;
		board = flasher.resolve("board");
		// Resolved against the working directory of the test run.
		Path stub = new File("stubs/flasher").getAbsoluteFile().toPath();
		try (Stream<Path> files = Files.walk(stub)) {
			// Files.walk gives each folder before its content, so the folders exist when their
			// files are copied; COPY_ATTRIBUTES keeps the file attributes of the copied tools.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, flasher.resolve(stub.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		System.setProperty(MCUIdePlugin.FLASHER_LOCATION_PROPERTY, flasher.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(MCUIdePlugin.FLASHER_LOCATION_PROPERTY);
	}

	@Test
	void programEraseAndReset() throws Exception {
		byte[] image = new byte[3000];
		// A fixed seed gives the same image on each run.
		new Random(7).nextBytes(image);
		Path binary = Files.write(tmp.resolve("app.bin"), image);

		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.programChip("STM32F407VGTx", binary.toString(), monitor));
		byte[] flash = Files.readAllBytes(board.resolve("flash.bin"));
		// The flash file holds the whole 0x100000 bytes: the 3000 image bytes first, then erased
		// bytes, as the 0xFF checked right after the image shows.
		assertEquals(0x100000, flash.length);
		assertArrayEquals(image, Arrays.copyOf(flash, image.length));
		assertEquals((byte) 0xFF, flash[image.length]);

		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.programChipWithReset("STM32F407VGTx", binary.toString(), monitor));
		// One programming with reset leaves the reset count at 1.
		assertEquals("1", Files.readString(board.resolve("resets")).trim());

		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.eraseChip("STM32F407VGTx", monitor));
		// After an erase every one of the 0x100000 bytes is 0xFF.
		byte[] erased = new byte[0x100000];
		Arrays.fill(erased, (byte) 0xFF);
		assertArrayEquals(erased, Files.readAllBytes(board.resolve("flash.bin")));

		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.resetSTLink(monitor));
		// Probe resets are counted in their own file, apart from the chip resets.
		assertEquals("1", Files.readString(board.resolve("probe_resets")).trim());
	}

	@Test
	void pathsWithASpaceReachTheToolsWhole() throws Exception {
		// A second copy, into a folder whose name holds a space, replaces the location set in
		// setUp.
		copyStandIn(tmp.resolve("flash tools"));
		Path binary = Files.write(tmp.resolve("my app.bin"), new byte[] { 1, 2, 3 });

		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.programChip("STM32F407VGTx", binary.toString(), monitor));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(Files.readAllBytes(board.resolve("flash.bin")), 3));
		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.programChipWithReset("STM32F407VGTx", binary.toString(), monitor));
		assertEquals("1", Files.readString(board.resolve("resets")).trim());
		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.eraseChip("STM32F407VGTx", monitor));
		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.resetSTLink(monitor));
		assertEquals("1", Files.readString(board.resolve("probe_resets")).trim());
	}

	@Test
	void l1PartTakesTheLoaderOfItsDensityAndItsSwitch() throws Exception {
		// 128 KB part: the md loader, not the mdp one whose name also holds "md"; the stand-in
		// refuses to program with an L1 loader without -prog_l1
		Path binary = Files.write(tmp.resolve("app.bin"), new byte[] { 1, 2, 3 });
		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.programChip("STM32L152RBTx", binary.toString(), monitor));
		// This part's flash file is 0x20000 bytes long.
		assertEquals(0x20000, Files.size(board.resolve("flash.bin")));
		assertEquals(STLinkFlasher.FLASHER_OK, STLinkFlasher.eraseChip("STM32L152RBTx", monitor));

		// a 512 KB part (a custom MCU): no loader is for its density, so the tool is not run
		String home = System.getProperty("user.home");
		// The custom MCU is defined under a temporary home so the real database is not touched.
		System.setProperty("user.home", tmp.toString());
		try {
			File dir = new File(MCUIdePlugin.getRoamingLocation(), MCUIdeResources.BOARD_DEF_DIR);
			dir.mkdirs();
			Files.writeString(new File(dir, "l1.xml").toPath(), "<targets><mcu id=\"stm32l152retx\"><name>STM32L152RETx</name><familyId>stm32l1</familyId>"
					+ "<memories><memory name=\"FLASH\" type=\"ROM\" size=\"0x80000\" address=\"0x08000000\"/></memories></mcu></targets>");
			MCUIdeResources.reload();
			// Deleted so the check below shows the tool was not run at all.
			Files.delete(board.resolve("flash.bin"));
			assertEquals(-1, STLinkFlasher.programChip("STM32L152RETx", binary.toString(), monitor));
			assertFalse(Files.exists(board.resolve("flash.bin")));
		} finally {
			System.setProperty("user.home", home);
			// The home is restored and the database reloaded so the custom MCU does not reach
			// other tests.
			MCUIdeResources.reload();
		}
	}

	@Test
	void failuresReachTheCaller() throws Exception {
		Path binary = Files.write(tmp.resolve("app.bin"), new byte[] { 1 });

		// no loader for the series: the tool is not run
		Files.delete(flasher.resolve("algo/STM32F0.ldr"));
		assertEquals(-1, STLinkFlasher.programChip("STM32F030R8Tx", binary.toString(), monitor));
		assertFalse(Files.exists(board.resolve("flash.bin")));
		// A code of -1 has the generic message.
		assertEquals("Unknown error", STLinkFlasher.getMessage(-1));

		// a board carrying another series
		Files.createDirectories(board);
		// The board reports another series than the part asked for, so the erase fails.
		Files.writeString(board.resolve("target"), "STM32L1");
		int ret = STLinkFlasher.eraseChip("STM32F407VGTx", monitor);
		assertEquals("Wrong target", STLinkFlasher.getMessage(ret));

		// no probe plugged
		Files.writeString(board.resolve("unplugged"), "");
		ret = STLinkFlasher.programChipWithReset("STM32F407VGTx", binary.toString(), monitor);
		assertEquals("ST-Link not detected", STLinkFlasher.getMessage(ret));
		assertEquals(STLinkFlasher.FLASHER_ERR_STLINK_NO_DEVICE, STLinkFlasher.resetSTLink(monitor));
		assertFalse(Files.exists(board.resolve("flash.bin")));

		// no reset tool
		Files.delete(flasher.resolve("stlink_reset"));
		assertEquals(-1, STLinkFlasher.resetSTLink(monitor));
	}
}
