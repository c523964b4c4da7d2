/*
 * Checks the targets database: the shipped boards, MCUs, families and firmwares and how they link,
 * a custom board written by the parser and read back, and the skipping of unreadable or orphan
 * board files. Before each test user.home is pointed at an empty temporary folder and the
 * resources are reloaded, so board files written by a test land there and nothing is left from
 * another run. The tear down puts the home back and reloads again, so later tests see the database
 * of the real home.
 */
package fr.ac6.mcu.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * Targets database: shipped file, custom and additional board directories, parser.
 */
public class HeadlessTargetsTest {

	@TempDir
	Path home;
	private String savedHome;
	private File boardDir;

	@BeforeEach
	void setUp() {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		// Resolved after user.home is switched; the tests write their board files into this
		// folder.
		boardDir = new File(MCUIdePlugin.getRoamingLocation(), MCUIdeResources.BOARD_DEF_DIR);
		// Reloaded here so the database is rebuilt with the temporary home in place.
		MCUIdeResources.reload();
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.home", savedHome);
		// Reloaded after the home is restored so no board written by this test stays in the
		// database.
		MCUIdeResources.reload();
	}

	@Test
	void shippedDatabaseLinksPartsByIdAndName() {
		MCUIdeResources db = MCUIdeResources.getInstance();
		Board disco = db.getBoard("STM32F4DISCOVERY");
		Mcu mcu = db.getMcu("STM32F407VGTx");
		assertSame(disco, db.getTarget("STM32F4DISCOVERY"));
		assertSame(mcu, disco.getMcu());
		// MCUs are found by name through getMcu and by lower-case id through getMcuFromId, and
		// both give the same object.
		assertSame(mcu, db.getMcuFromId("stm32f407vgtx"));
		assertTrue(mcu.getChildren().contains(disco));
		assertEquals("STM32F4", mcu.getFamily().getName());
		assertTrue(disco.isTested() && !disco.isCustom());
		assertTrue(mcu.hasFpu());
		assertFalse(db.getMcu("STM32F051R8Tx").hasFpu());
		assertEquals("cortex-m4", disco.getCoreOption());
		// Board lookup by name is case-sensitive, so the lower-case name finds nothing.
		assertNull(db.getBoard("stm32f4discovery"));

		// a line with a parent series: the series lists the line MCUs, the line shows too
		Family line = db.getFamilyFromId("stm32f429_439");
		Family serie = db.getFamily("STM32F4");
		assertSame(serie, line.getParent());
		assertNull(serie.getParent());
		assertTrue(serie.getChildren().contains(db.getMcu("STM32F429ZITx")));
		assertTrue(db.getListSupportedShowFamilies().contains(line));

		// the HAL entry of a board is the series one, with the board C defines
		Firmware hal = FirmwareUtilities.getFirmware(db.getBoard("NUCLEO-F429ZI"), Firmware.Type.HAL_LIB);
		assertTrue(serie.getListFirmwares().contains(hal));
		// Checked through a HashSet as well, so the firmware's equals and hashCode must agree with
		// plain list membership.
		assertTrue(new HashSet<Firmware>(serie.getListFirmwares()).contains(hal));
		assertEquals("1.13.0", hal.getLatestVersion());
		Firmware std = FirmwareUtilities.getFirmware(db.getBoard("NUCLEO-F429ZI"), Firmware.Type.STD_PERIPH_LIB);
		// For the standard peripheral library the first C define of a board of this line is the
		// line define.
		assertEquals("STM32F429_439xx", std.getListCDefines().get(0).getDefineValue());
	}

	@Test
	void customBoardIsWrittenAndReadBackAfterReload() throws Exception {
		Board board = new Board("myboard");
		board.setName("MyBoard");
		board.setMcuId("stm32l152rbtx");
		board.setDbgDEV("ST-LinkV2");
		board.setDbgIF("swd");
		// Writes the board into boardDir as a file named after the board id, which the next line
		// checks is a target file.
		TargetsParser.createBoard(board, boardDir.getAbsolutePath());
		File file = new File(boardDir, "myboard.xml");
		assertTrue(TargetsParser.isTargetFile(file.getAbsolutePath()));

		// The new file is only seen once the database is reloaded.
		MCUIdeResources.reload();
		Board read = MCUIdeResources.getInstance().getBoard("MyBoard");
		assertTrue(read.isCustom());
		assertEquals("swd", read.getDbgIF());
		assertEquals("ST-LinkV2", read.getDbgDEV());
		// The parent is the MCU named by the lower-case mcuId given above, found again here by its
		// upper-case name.
		assertSame(MCUIdeResources.getInstance().getMcu("STM32L152RBTx"), read.getParent());
		assertEquals(file, read.getDefFile());
	}

	@Test
	void badFilesAndOrphanBoardsAreSkipped() throws Exception {
		// The temporary home is empty, so the board folder must be created before any file is
		// written.
		boardDir.mkdirs();
		File bad = new File(boardDir, "bad.xml");
		// The board element is never closed, so parsing this file fails.
		Files.writeString(bad.toPath(), "<targets><board id=\"x\">");
		Files.writeString(new File(boardDir, "orphan.xml").toPath(),
				"<targets><board id=\"orphan\"><name>Orphan</name><mcuId>nope</mcuId></board></targets>");
		// Boards from the additional location are read too, but are not marked as tested.
		File additional = new File(MCUIdePlugin.getAdditionalFile(), MCUIdeResources.BOARD_DEF_DIR);
		additional.mkdirs();
		Files.writeString(new File(additional, "more.xml").toPath(),
				"<targets><board id=\"more\"><name>More</name><mcuId>stm32f030r8tx</mcuId></board></targets>");

		assertThrows(SAXException.class, () -> new TargetsParser(bad.getAbsolutePath()).parse());
		// A file that does not exist under the home is not a target file.
		assertFalse(TargetsParser.isTargetFile(new File(home.toFile(), "main.c").getAbsolutePath()));
		MCUIdeResources db = MCUIdeResources.getInstance();
		assertNull(db.getBoard("Orphan"));
		assertFalse(db.getBoard("More").isTested());
		assertNotNull(db.getBoard("NUCLEO-F030R8"));
	}
}
