/*
 * Drives the new-board and board-selection dialogs on the UI thread and checks what they write:
 * board definition XML and OpenOCD script files under a board folder, the board database after
 * MCUIdeResources.reload(), and a CDT project's board option. Each test first points user.home at
 * a temporary folder, so the boards live there. Drivers queued with drive() act on a dialog once
 * its shell is visible, while the test thread is blocked in open(). Widgets are reached by type
 * and position in find() order, so the dialogs' layouts fix those indexes.
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.engine.ModifyBoardEngine;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom boards through the dialogs: creation and import, removal, choice for a project from its
 * context-menu command; each checked on disk and after a restart (database reloaded).
 */
public class UiCustomBoardTest {

	@TempDir
	Path home;
	private String savedHome;
	private Shell shell;
	private File boardDir, scriptDir;

	@BeforeEach
	void setUp() {
		// The real home is saved so tearDown can put it back; reload() after each change makes the
		// board database read again under the home then in force.
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		MCUIdeResources.reload();
		shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		boardDir = new File(MCUIdePlugin.getRoamingLocation(), MCUIdeResources.BOARD_DEF_DIR);
		// Scripts go in the default OpenOCD board-scripts folder under the board folder; the tests
		// look for <id>.cfg there and for <id>.xml in boardDir.
		scriptDir = new File(boardDir, IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR);
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.home", savedHome);
		MCUIdeResources.reload();
	}

	/** Runs the driver once the dialog of this title shows */
	private static void drive(String title, java.util.function.Consumer<Shell> driver) {
		Display display = Display.getCurrent();
		// If no visible shell has the title yet, the runnable queues itself again, so it polls
		// once per dispatch, with no limit, until the dialog shows.
		display.asyncExec(() -> {
			for (Shell s : display.getShells()) {
				if (title.equals(s.getText()) && s.isVisible()) {
					driver.accept(s);
					return;
				}
			}
			drive(title, driver);
		});
	}

	/**
	 * Pre-order walk of the children: each match comes before the matches inside it, and the
	 * get(n) calls in the tests rely on this order.
	 */
	private static <T extends Control> List<T> find(Composite composite, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control)) {
				list.add(type.cast(control));
			}
			if (control instanceof Composite) {
				list.addAll(find((Composite) control, type));
			}
		}
		return list;
	}

	private static Button button(Shell shell, String label) {
		for (Button button : find(shell, Button.class)) {
			if (label.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError(label);
	}

	private static void select(Control widget) {
		// Setting a selection from code sends no Selection event in SWT, so the listeners are
		// called directly.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	private static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		select(combo);
	}

	/** A custom board written as the new-board dialog writes it */
	private void createBoard(String name) throws Exception {
		// The id is the lower-cased name, "My_Board" giving "my_board", which names the
		// my_board.xml and my_board.cfg files the tests check.
		Board board = new Board(name.toLowerCase());
		board.setName(name);
		board.setMcuId("stm32f407vgtx");
		board.setDbgDEV("ST-LinkV2");
		board.setDbgIF("swd");
		TargetsParser.createBoard(board, boardDir.getPath());
		OpenOCDScriptGenerator.generate(board, scriptDir.getPath());
		MCUIdeResources.reload();
	}

	@Test
	void newAndImportedBoardsAreListedAfterRestart() {
		String ok = JFaceResources.getString("ok");
		drive(UiMessages.BoardTargetDefinition_DialogTitle_Label, s -> {
			List<Combo> combos = find(s, Combo.class);
			// In find() order, Text 2 is the board name and the Combos are series, MCU and debug
			// probe.
			find(s, Text.class).get(2).setText("My_Board");
			select(combos.get(0), "STM32F4");
			select(combos.get(1), "STM32F407VGTx");
			select(combos.get(2), "ST-LinkV2");
			select(button(s, ok));
		});
		NewBoardDialog dialog = new NewBoardDialog(shell);
		assertTrue(dialog.open());
		assertEquals("my_board", dialog.getBoard().getId());
		assertTrue(new File(boardDir, "my_board.xml").exists());
		assertTrue(new File(scriptDir, "my_board.cfg").exists());

		// restart, then import the first board's files under another name
		MCUIdeResources.reload();
		// Results are recorded here and asserted after open() returns, on the test's own call
		// stack rather than inside the dialog's event dispatch. It is an array because the lambda
		// can only capture effectively final locals.
		boolean[] refused = new boolean[4];
		drive(UiMessages.BoardTargetDefinition_DialogTitle_Label, s -> {
			List<Text> texts = find(s, Text.class);
			List<Button> radios = find(s, Button.class);
			// Radio buttons changed from code do not unselect each other, so both are set before
			// the second one's Selection is fired.
			radios.get(0).setSelection(false);
			radios.get(1).setSelection(true);
			select(radios.get(1));
			// Text 0 takes the definition file and Text 1 the script, here the files written by
			// the first dialog.
			texts.get(0).setText(new File(boardDir, "my_board.xml").getPath());
			texts.get(1).setText(new File(scriptDir, "my_board.cfg").getPath());
			// the name read from the file, another case of it and a known board's are refused
			Label warning = find(s, Label.class).stream().filter(l -> UiMessages.BoardTargetDefinition_Boardname_Info_Label.equals(l.getText())).findFirst().get();
			refused[0] = "My_Board".equals(texts.get(2).getText()) && warning.isVisible() && !button(s, ok).isEnabled();
			texts.get(2).setText("MY_BOARD");
			refused[1] = warning.isVisible() && !button(s, ok).isEnabled();
			texts.get(2).setText("stm32f4discovery");
			refused[2] = warning.isVisible() && !button(s, ok).isEnabled();
			// This press, made with a known board's name, must leave the dialog open, because the
			// steps after it still work in it.
			select(button(s, ok));
			texts.get(2).setText("Other");
			refused[3] = !warning.isVisible() && button(s, ok).isEnabled();
			select(button(s, ok));
		});
		dialog = new NewBoardDialog(shell);
		assertTrue(dialog.open());
		assertTrue(refused[0] && refused[1] && refused[2] && refused[3]);
		assertEquals("Other", dialog.getBoard().getName());
		assertTrue(new File(scriptDir, "other.cfg").exists());

		MCUIdeResources.reload();
		// After a reload the imported board is custom, has its own other.xml, and keeps the MCU
		// read from my_board.xml; both definitions remain, two XML files in all.
		Board other = MCUIdeResources.getInstance().getBoard("Other");
		assertTrue(other.isCustom());
		assertEquals(new File(boardDir, "other.xml"), other.getDefFile());
		assertEquals("stm32f407vgtx", other.getMcuId());
		assertTrue(MCUIdeResources.getInstance().getBoard("My_Board").isCustom());
		assertEquals(2, boardDir.list((d, n) -> n.endsWith(".xml")).length);
	}

	@Test
	void boardNotWrittenIsNoSuccess() throws Exception {
		// a file where the board folder goes: the definition cannot be written
		assertTrue(boardDir.createNewFile());
		drive(UiMessages.BoardTargetDefinition_DialogTitle_Label, s -> {
			find(s, Text.class).get(2).setText("My_Board");
			select(find(s, Combo.class).get(1), "STM32F030R8Tx");
			select(button(s, JFaceResources.getString("ok")));
		});
		assertFalse(new NewBoardDialog(shell).open());
	}

	@Test
	void removedBoardIsGoneAfterRestart() throws Exception {
		createBoard("My_Board");
		drive(UiMessages.BoardTargetSelection_DialogTitle_Label, s -> {
			select(find(s, Combo.class).get(1), "My_Board");
			// The confirmation driver is queued before Remove is pressed, since that press opens
			// the confirmation and the removal is checked right after it.
			drive(UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label, confirm -> select(button(confirm, JFaceResources.getString("ok"))));
			select(button(s, UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_PushButton_Label));
			assertEquals(-1, find(s, Combo.class).get(1).indexOf("My_Board"));
			select(button(s, JFaceResources.getString("cancel")));
		});
		// Cancel makes open() return false; the removal has already deleted both files.
		assertFalse(new SelectBoardDialog(shell, null).open());
		assertFalse(new File(boardDir, "my_board.xml").exists());
		assertFalse(new File(scriptDir, "my_board.cfg").exists());
		MCUIdeResources.reload();
		assertNull(MCUIdeResources.getInstance().getBoard("My_Board"));
	}

	@Test
	void projectBoardIsChosenFromItsContextMenuCommand() throws Exception {
		createBoard("My_Board");
		IProject project = TargetLibrariesManager.createNewCDTProject("board_project", null);
		try {
			IConfiguration first = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
			// Gives the default configuration the MCU the board was made with.
			ManagedBuildManager.setOption(first, first.getToolChain(), first.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu"), "STM32F407VGTx");
			drive(UiMessages.BoardTargetSelection_DialogTitle_Label, s -> {
				select(find(s, Combo.class).get(1), "My_Board");
				select(button(s, JFaceResources.getString("ok")));
			});
			// the context-menu command's handler calls this with the selected project
			assertTrue(PlatformUI.getWorkbench().getService(ICommandService.class).getCommand("fr.ac6.mcu.ide.commands.selectBoard").isHandled());
			// Queued before this call, the driver picks My_Board in the selection dialog that the
			// call opens and presses OK.
			ModifyBoardEngine.selectBoard(project, shell);

			// Every configuration, not just the one given the MCU, must carry the board name, and
			// the board's definition and script are copied into the project.
			for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
				IToolChain toolchain = config.getToolChain();
				assertEquals("My_Board", toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getStringValue());
			}
			assertTrue(project.getFile("my_board.xml").exists());
			assertTrue(project.getFile("my_board.cfg").exists());
		} finally {
			// Deletes the project with its content even when an assertion fails, so the name is
			// free for the next run.
			project.delete(true, true, null);
		}
	}
}
