/*
 * Generates OpenOCD scripts into a temporary folder and checks them: the exact script of one
 * shipped board, then every supported debug device and interface pair on a custom L1 board, then a
 * device with no script part. The helper runs the generator and reads back the file it wrote.
 */
package fr.ac6.mcu.ide.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenOCD script of a board, assembled from its debug device, debug interface and MCU series parts.
 */
public class HeadlessOpenOCDScriptGeneratorTest {

	@TempDir
	Path dir;

	private String generate(Board board) throws Exception {
		OpenOCDScriptGenerator.generate(board, dir.toString());
		// The script file is named after the board id, not its name.
		return Files.readString(dir.resolve(board.getId() + ".cfg"));
	}

	@Test
	void knownBoardOfALineGetsItsSeriesTarget() throws Exception {
		// the MCU belongs to the STM32F429-439 line, whose series is STM32F4
		assertEquals("# NUCLEO-F429ZI board with a single STM32F429ZITx chip\n\n"
				+ "source [find interface/stlink-v2-1.cfg]\n\n"
				+ "transport select hla_swd\n\n"
				+ "source [find target/stm32f4x.cfg]\n\n",
				generate(MCUIdeResources.getInstance().getBoard("NUCLEO-F429ZI")));
	}

	@Test
	void everyDebugDeviceAndInterfaceHasItsScript() throws Exception {
		Board board = new Board("my_board");
		board.setName("My_Board");
		board.setMcuId("stm32l152rbtx");
		HashSet<String> scripts = new HashSet<String>();
		for (Map.Entry<String, ArrayList<String>> device : OpenOCDScriptGenerator.getMapSupportedDebugDev().entrySet()) {
			for (String itf : device.getValue()) {
				board.setDbgDEV(device.getKey());
				board.setDbgIF(itf);
				String script = generate(board);
				// Each script takes an ST-Link interface part, the hla transport named after the
				// interface, and ends with the L1 target part.
				assertTrue(script.contains("source [find interface/stlink-") && script.contains("transport select hla_" + itf)
						&& script.endsWith("source [find target/stm32l1.cfg]\n\n"), script);
				scripts.add(script);
			}
		}
		// The set keeps distinct scripts only, so four different texts come out of all the pairs.
		assertEquals(4, scripts.size());

		// a debug device without its part leaves no script
		Files.delete(dir.resolve("my_board.cfg"));
		board.setDbgDEV("Unknown");
		OpenOCDScriptGenerator.generate(board, dir.toString());
		assertFalse(new File(dir.toFile(), "my_board.cfg").exists());
	}
}
