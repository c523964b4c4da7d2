package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Writes a board's OpenOCD script, "id.cfg", by joining the parts shipped under the OpenOCD scripts
 * folder of the plug-in resources: interface/ for the debug device, transport/ for the debug
 * interface and series/ for the MCU's series (its top family), each part named after its key in
 * lower case (the series by its id).
 */
public class OpenOCDScriptGenerator {

	/**
	 * Supported debug devices, in the order offered to the user, with their debug interfaces.
	 */
	public static LinkedHashMap<String, ArrayList<String>> getMapSupportedDebugDev() {
		// The LinkedHashMap keeps insertion order, which is the order offered; each call builds
		// fresh lists.
		LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
		map.put("ST-LinkV2-1", new ArrayList<String>(Arrays.asList("swd", "jtag"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.put("ST-LinkV2", new ArrayList<String>(Arrays.asList("swd", "jtag"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return map;
	}

	/**
	 * Writes the board's script into the directory, created when missing; a missing part or a write
	 * failure is logged and leaves no script.
	 */
	public static void generate(Board board, String directory) {
		Mcu mcu = board.getMcu();
		ITargetPart series = mcu.getFamily();
		// Climbs to the top family; its id names the series part.
		while (series.getParent() != null) {
			series = series.getParent();
		}
		StringBuilder script = new StringBuilder("# " + board.getName() + " board with a single " + mcu.getName() + " chip\n\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			File scripts = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR);
			// The parts are joined in this order, interface, transport, series; for ST-LinkV2 over
			// swd they are interface/st-linkv2.cfg and transport/swd.cfg.
			for (File part : new File[] { new File(scripts, "interface" + File.separatorChar + board.getDbgDEV().toLowerCase() + ".cfg"), //$NON-NLS-1$ //$NON-NLS-2$
					new File(scripts, "transport" + File.separatorChar + board.getDbgIF().toLowerCase() + ".cfg"), //$NON-NLS-1$ //$NON-NLS-2$
					new File(scripts, "series" + File.separatorChar + series.getId() + ".cfg") }) { //$NON-NLS-1$ //$NON-NLS-2$
				// A missing part throws before the directory or the file is touched, so no partial
				// script is written.
				script.append(new String(Files.readAllBytes(part.toPath()))).append('\n');
			}
			new File(directory).mkdirs();
			// An existing id.cfg is replaced.
			Files.write(new File(directory, board.getId() + ".cfg").toPath(), script.toString().getBytes()); //$NON-NLS-1$
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
