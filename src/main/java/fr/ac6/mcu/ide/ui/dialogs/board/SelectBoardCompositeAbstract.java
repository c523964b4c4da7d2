/*
 * Builds an SWT panel where the user picks a target board, and tracks the chosen family, MCU and
 * board for a subclass. The constructor creates type-filter checkboxes, then the family and board
 * combos, the new and remove buttons and an MCU info table, and finally sets defaults. Each user
 * action stores the old board in prevBoard, sets or clears currentBoard and calls updateControl.
 * updateControl works out the family and MCU, fires the abstract hooks only for values that
 * changed, and rebuilds the info table, the remove button, both combos and the validity flag. The
 * isUpdateOnGoing flag makes any nested updateControl call return at once.
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Subclasses implement the four hooks at the end. The constructor never calls them: the first call
 * to any hook, setValid included, comes from updateControl after a user action.
 */
public abstract class SelectBoardCompositeAbstract extends Composite {

	// ============================================================
	// Variables and constants
	// ============================================================

	public static final String COMBO_FAMILY_UPDATE = "family";
	public static final String COMBO_BOARD_UPDATE = "board";
	/**
	 * Added to the names of untested, non-custom boards in the board combo, and stripped again
	 * before a label is used to look up a board by name.
	 */
	public static final String UNSUPPORTED_SUFFIX = " [not tested]";
	/**
	 * Each keyword is matched as a substring of the lowercased board name. A board whose name
	 * holds more than one keyword is listed once for each enabled filter it matches.
	 */
	public static final String KEYWORD_ST_BOARD_DISCO = "disc";
	public static final String KEYWORD_ST_BOARD_EVAL = "eval";
	public static final String KEYWORD_ST_BOARD_NUCLEO = "nucleo";

	private Button stBoardDiscoFilterCheck;
	private Button stBoardEvalFilterCheck;
	private Button stBoardNucleoFilterCheck;
	private Button customBoardFilterCheck;
	private Button notTestedBoardFilterCheck;
	private Combo familyCombo;
	private Combo boardCombo;
	private Button btnNewBoard;
	private Button btnRemoveBoard;
	/**
	 * The prev fields hold the value from before the latest change, so updateControl can compare
	 * it with the current one and fire a hook only on change.
	 */
	private Family prevFamily;
	private Mcu prevMcu;
	private Board prevBoard;
	/**
	 * A null currentBoard means there is no valid selection, and updateControl then reports
	 * setValid(false).
	 */
	private Family currentFamily;
	private Mcu currentMcu;
	private Board currentBoard;

	private Table infoTable;
	private TableColumnLayout infoTableLayout;
	
	/**
	 * True only while updateControl runs. The combo listeners also check it and ignore events
	 * fired during an update.
	 */
	private boolean isUpdateOnGoing = false;

	// ============================================================
	// Constructor
	// ============================================================
	public SelectBoardCompositeAbstract(Composite parent, int style, Board defaultBoard) {
		super(parent, style);

		setLayout(new GridLayout());
		setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		// Type selection
		createBoardTypeSelection(this);

		// Board selection
		createBoardChoiceSelection(this);

		// initialize uses the checkboxes, combos and table created above, so it must run last.
		// defaultBoard only sets currentMcu: currentBoard stays null, so getBoard returns null
		// until the user picks a board.
		initialize(defaultBoard);
	}

	// ============================================================
	// Types selection
	// ============================================================
	/** Create check buttons for selecting filters */
	private void createBoardTypeSelection(final Composite composite) {

		// Filters composite
		Composite compositeBoard = new Composite(composite, SWT.NONE);
		// Two equal columns hold the four type filters in a 2x2 grid. The not-tested filter below
		// spans both columns.
		compositeBoard.setLayout(new GridLayout(2, true));
		compositeBoard.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		// Filters choices
		// ===============
		// Disco composite
		stBoardDiscoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardDiscoFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label);
		stBoardDiscoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		// Changing a filter drops the current board but keeps it in prevBoard, so updateControl
		// takes its no-board path and rebuilds the list under the new filters. The other four
		// checkboxes behave the same way.
		stBoardDiscoFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			}
		});

		// Eval composite
		stBoardEvalFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardEvalFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_EvalTypeFilter_CheckButton_Label);
		stBoardEvalFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardEvalFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			}
		});

		// Nucleo composite
		stBoardNucleoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardNucleoFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_NucleoTypeFilter_CheckButton_Label);
		stBoardNucleoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardNucleoFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			}
		});

		// Custom composite
		customBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		customBoardFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_CustomTypeFilter_CheckButton_Label);
		customBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		customBoardFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			}
		});

		// Not tested composite
		notTestedBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		notTestedBoardFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_UnTestedTypeFilter_CheckButton_Label);
		notTestedBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		notTestedBoardFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			}
		});
		
		// If not in additional
		if (!MCUIdePlugin.hasAdditional()) {
			// Hidden and excluded from the grid so it takes no space. initialize never checks it,
			// so without the additional plugin untested boards are never listed.
			notTestedBoardFilterCheck.setVisible(false);
			GridData gd = (GridData) notTestedBoardFilterCheck.getLayoutData();
			gd.exclude = true;
		}
	}

	// ============================================================
	// Board/sub-boards selection
	// ============================================================
	private void createBoardChoiceSelection(final Composite composite) {

		// Selection composite
		Composite compositeSelect = new Composite(composite, SWT.NONE);
		// Three columns: each label takes one and its combo spans two; the row below has a filler
		// label and then the two buttons.
		compositeSelect.setLayout(new GridLayout(3, false));
		compositeSelect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Serie composite
		Label familyLbl = new Label(compositeSelect, SWT.NONE);
		familyLbl.setText(UiMessages.BoardTargetSelection_Composite_Serie_Combo_Label);
		familyCombo = new Combo(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		GridData layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
		familyCombo.setLayoutData(layoutData);
		familyCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the board makes updateControl read the family from this combo's new
				// selection.
				if (!isUpdateOnGoing) {
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
				}
			}
		});

		// Board composite
		Label boardLbl = new Label(compositeSelect, SWT.NONE);
		boardLbl.setText(UiMessages.BoardTargetSelection_Composite_Board_Combo_Label);
		boardCombo = new Combo(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
		boardCombo.setLayoutData(layoutData);
		boardCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdateOnGoing) {
				prevBoard = currentBoard;
				// A label of the form "X [not tested]" is cut back to "X" before the name lookup.
				// With no selection (index -1) the board becomes null.
				if (boardCombo.getSelectionIndex() != -1) {
					currentBoard = MCUIdeResources.getInstance().getBoard(
							stripSupportedSuffix(boardCombo.getItem(boardCombo.getSelectionIndex())));
				} else {
					currentBoard = null;
				}
				updateControl();
				}
			}
		});
		
		// Empty cell in the first column, so the new and remove buttons sit under the combos.
		Label space = new Label(compositeSelect, SWT.NONE);

		// New custom board button
		btnNewBoard = new Button(compositeSelect, SWT.PUSH);
		btnNewBoard.setText(UiMessages.BoardTargetSelection_Composite_NewCustomeBoard_PushButton_Label);
		btnNewBoard.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		btnNewBoard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Pre-fills the dialog with the current family, and with the current MCU when one
				// is known.
				NewBoardDialog dialog = new NewBoardDialog(composite.getShell());
				dialog.setDefaultFamily(currentFamily);
				if (currentMcu != null) {
					dialog.setDefaultMcu(currentMcu);
				}
				boolean hasNew = dialog.open();

				if (hasNew) {
					// The custom filter is forced on so that the new custom board can appear in
					// the rebuilt list. It then becomes currentBoard, and because it differs from
					// prevBoard, updateControl takes its board-changed path.
					customBoardFilterCheck.setSelection(true);

					prevBoard = currentBoard;
					currentBoard = dialog.getBoard();

					// The contains check keeps the supported list from getting the same board
					// twice, for example when the dialog returns a board that is already listed.
					if (!MCUIdeResources.getInstance().getListSupportedBoards().contains(currentBoard)) {
						MCUIdeResources.getInstance().getListSupportedBoards().add(currentBoard);
					}

					updateControl();
				}
			}
		});

		// Remove custom board button
		btnRemoveBoard = new Button(compositeSelect, SWT.PUSH);
		btnRemoveBoard.setText(UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_PushButton_Label);
		btnRemoveBoard.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		btnRemoveBoard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only custom boards can be removed; updateRemoveButton enables the button under
				// the same rule.
				if ((currentBoard != null) && currentBoard.isCustom()) {

					boolean confirmed = MessageDialog.openConfirm(composite.getShell(),
							UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label,
							String.format(UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_InfoMessage_Text,
									stripSupportedSuffix(boardCombo.getText())));
					if (confirmed) {
						// Removing the board from the supported list drops it from the board list
						// that updateControl rebuilds when no family is selected.
						MCUIdeResources.getInstance().getListSupportedBoards().remove(currentBoard);

						// The board definition file and OpenOCD script are located by board id under
						// the roaming location; a missing one is skipped, and a delete failure is
						// printed but the removal still proceeds.
						for (File boardFile : new File[] { currentBoard.getDefFile(), new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar
								+ MCUIdeResources.BOARD_DEF_DIR + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar
								+ IMCUIdeConstants.OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR, currentBoard.getId() + ".cfg") }) {
							if (boardFile != null && boardFile.exists()) {
								try {
									FileUtils.delete(boardFile.toPath());
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}

						// With the board gone, updateControl takes its no-board path: the MCU is
						// cleared and the MCU and board hooks fire.
						prevBoard = currentBoard;
						currentBoard = null;

						updateControl();
					}
				}
			}
		});
		
		space = new Label(compositeSelect, SWT.NONE);
		space.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		
		Label separator =new Label(compositeSelect, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		
		// Mcu Info
		// ========
		space = new Label(compositeSelect, SWT.NONE);
		space.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));

		Composite infoComposite = new Composite(compositeSelect, SWT.NONE);

		// need a layout to handle sizing of table
		infoTableLayout = new TableColumnLayout();
		// The nested TableColumnLayout subclass decides the column widths. Its weights are set
		// here and replaced in updateMcuInfo.
		infoComposite.setLayout(infoTableLayout);
		infoComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));

		// Table viewer
		TableViewer viewer = new TableViewer(infoComposite, SWT.BORDER);

		infoTable = viewer.getTable();
		new TableColumn(infoTable, SWT.LEFT);
		new TableColumn(infoTable, SWT.LEFT);

		infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(1));
		infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(1));
		infoTable.setLinesVisible(true);
	}

	/**
	 * Only setColumnWidths changes behaviour; computeSize just delegates to the superclass.
	 */
	public class TableColumnLayout extends org.eclipse.jface.layout.TableColumnLayout {
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return super.computeSize(composite, wHint, hHint, flushCache);
		}

		@Override
		protected void setColumnWidths(Scrollable scrollable, int[] widths) {
			((Table) scrollable).getColumn(0).pack();
			((Table) scrollable).getColumn(1).pack();
			// Column 1 gets the rest of the parent width after column 0's packed width and both
			// borders. For a parent 400 wide, column 0 packed to 120 and a border width of 1,
			// column 1 gets 400 - 120 - 2 = 278.
			int lastColumnWidth = scrollable.getParent().getSize().x - ((Table) scrollable).getColumn(0).getWidth()
					- (2 * ((Table) scrollable).getBorderWidth());
			super.setColumnWidths(scrollable,
					new int[] { ((Table) scrollable).getColumn(0).getWidth(), lastColumnWidth });
		}
	}

	// ============================================================
	// Controller
	// ============================================================
	private void updateControl() {
		
		// A nested call, for example one reached through a subclass hook, returns here without
		// doing anything.
		if (isUpdateOnGoing) {
			return;
		} else {
			isUpdateOnGoing = true;
		}

		// Update
		if (currentBoard == null) {
			// Keep possible last selection
			if (prevBoard != null) {
				// Fires only when a board was selected before this change: the MCU is cleared and
				// the MCU and board hooks announce it.
				prevMcu = currentMcu;
				currentMcu = null;

				doOnMcuUpdate();
				doOnBoardUpdate();
			}

			// check current family selection
			prevFamily = currentFamily;
			// The family comes from the combo by name. The family hook fires only on a real
			// change: null to null fires nothing, while X to null, null to X and X to Y each fire
			// it.
			if (familyCombo.getSelectionIndex() != -1) {
				currentFamily = MCUIdeResources.getInstance()
						.getFamily(familyCombo.getItem(familyCombo.getSelectionIndex()));
			} else {
				currentFamily = null;
			}
			if (currentFamily == null) {
				if (prevFamily != null) {
					doOnFamilyUpdate();
				}
			} else if (!currentFamily.equals(prevFamily)) {
				doOnFamilyUpdate();
			}

		} else if (!currentBoard.equals(prevBoard)) {
			// A selected board's parent is taken as its MCU; the cast assumes the parent is an
			// Mcu.
			prevMcu = currentMcu;
			currentMcu = (Mcu) currentBoard.getParent();

			// check current family selection
			prevFamily = currentFamily;
			// As in the null branch, any selected family entry counts, the first one included: the
			// family is then taken from the board's MCU.
			if (familyCombo.getSelectionIndex() != -1) {
				currentFamily = currentMcu.getFamily();
			}
			if (currentFamily == null) {
				if (prevFamily != null) {
					doOnFamilyUpdate();
				}
			} else if (!currentFamily.equals(prevFamily)) {
				doOnFamilyUpdate();
			}

			// check current MCU selection
			if (currentMcu == null) {
				// Same change test as for the family: the MCU hook fires only when the old and new
				// values differ, with null counted as a value.
				if (prevMcu != null) {
					doOnMcuUpdate();
				}
			} else if (!currentMcu.equals(prevMcu)) {
				doOnMcuUpdate();
			}
			
			// In this branch the board hook always fires. If the same board is chosen again,
			// neither branch runs and only the refresh below happens.
			doOnBoardUpdate();
		}

		// Info table
		updateMcuInfo();

		// Remove button
		updateRemoveButton();

		// Family list update
		if (currentFamily != null) {
			// Selects the entry whose text equals the family name; if no entry matches, the combo
			// selection is left as it is. With no family, the first entry is selected.
			for (int i = 0; i < familyCombo.getItemCount(); i++) {
				if (familyCombo.getItem(i).equals(currentFamily.getName())) {
					familyCombo.select(i);
					break;
				}
			}
		} else {
			familyCombo.select(0);
		}

		// Update board candidate list
		updateBoardCandidateList();

		// Update board selection
		if (currentBoard != null) {
			// Validity depends only on currentBoard being non-null, even when its name is missing
			// from the filtered list and nothing gets selected. Labels are compared with the
			// suffix stripped.
			setValid(true);
			for (int i = 0; i < boardCombo.getItemCount(); i++) {
				if (stripSupportedSuffix(boardCombo.getItem(i)).equals(currentBoard.getName())) {
					boardCombo.select(i);
					break;
				}
			}
		} else {
			setValid(false);
		}
		
		// Cleared only at the end of a full pass.
		isUpdateOnGoing = false;
	}

	// ============================================================
	// Initialization
	// ============================================================
	private void initialize(Board defaultBoard) {
		// Default filters ---
		stBoardDiscoFilterCheck.setSelection(true);
		// The not-tested filter is left unchecked, so untested boards stay hidden until the user
		// checks it.
		stBoardEvalFilterCheck.setSelection(true);
		stBoardNucleoFilterCheck.setSelection(true);
		customBoardFilterCheck.setSelection(true);

		// No board is selected yet, so there is nothing to remove.
		btnRemoveBoard.setEnabled(false);

		// Update serie list
		ArrayList<String> listFamiliesName = new ArrayList<String>();
		// The family combo lists the names of the supported families to show, sorted by
		// setOrderedComboItems.
		for (Family family : MCUIdeResources.getInstance().getListSupportedShowFamilies()) {
			listFamiliesName.add(family.getName());
		}
		setOrderedComboItems(familyCombo, listFamiliesName);
		familyCombo.select(0);

		if (defaultBoard != null) {
			currentMcu = defaultBoard.getMcu();
		}

		// update board candidate list
		updateBoardCandidateList();
		
		// Initialize MCU parameters composite.
		updateMcuInfo();
	}

	/**
	 * With a family, the candidates are the filtered children of each of its MCUs; without one,
	 * the candidates are all supported boards, filtered the same way.
	 */
	private void updateBoardCandidateList() {
		// gets the list of board to offer
		ArrayList<String> boardNameList = new ArrayList<String>();
		if (currentFamily != null) {
			ArrayList<Mcu> mcuList = new ArrayList<>();
			for (ITargetPart target : currentFamily.getChildren()) {
				// Children of the family that are not Mcu instances are skipped.
				if (target instanceof Mcu) {
					mcuList.add((Mcu) target);
				}
			}
			for (Mcu mcu : mcuList) {
				boardNameList.addAll(getFilteredListBoard(mcu.getChildren()));
			}

		} else {
			boardNameList = getFilteredListBoard(
					getArrayBoardIntoITargetPart(MCUIdeResources.getInstance().getListSupportedBoards()));
		}

		setOrderedComboItems(boardCombo, boardNameList);
	}

	/**
	 * Sorts the caller's list in place in natural String order, which is case-sensitive and puts
	 * uppercase before lowercase. Duplicates are kept. The old items are replaced, not appended
	 * to.
	 */
	private void setOrderedComboItems(Combo combo, ArrayList<String> listItems) {
		// Sort elements
		Collections.sort(listItems);
		// Convert to string array
		String[] listItemsArray = listItems.toArray(new String[0]);
		// Feed Combo
		combo.removeAll();
		combo.setItems(listItemsArray);
	}

	private void updateRemoveButton() {
		if (currentBoard != null && currentBoard.isCustom()) {
			btnRemoveBoard.setEnabled(true);
		} else {
			btnRemoveBoard.setEnabled(false);
		}
	}

	/**
	 * Rebuilds the table from scratch: three fixed rows (MCU name, core, package) and then one row
	 * per memory of the MCU. When there is no MCU, the three rows show a placeholder text and no
	 * memory rows are added.
	 */
	private void updateMcuInfo() {
		// Info table content
		infoTable.removeAll();

		// Name
		TableItem tItemName = new TableItem(infoTable, SWT.NONE);
		tItemName.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Mcu_Label);
		if (currentMcu != null) {
			tItemName.setText(1, currentMcu.getName());
		} else {
			tItemName.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
		// Core
		TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
		tItemCore.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Core_Label);
		if (currentMcu != null) {
			tItemCore.setText(1, currentMcu.getCore());
		} else {
			tItemCore.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
		// Package
		TableItem tItemPackage = new TableItem(infoTable, SWT.NONE);
		tItemPackage.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Package_Label);
		if (currentMcu != null) {
			tItemPackage.setText(1, currentMcu.getPackage());
		} else {
			tItemPackage.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}

		// Memories
		if (currentMcu != null) {
			for (Memory mem : currentMcu.getListMemories()) {
				// Memory
				TableItem tItemMem = new TableItem(infoTable, SWT.NONE);
				// Memory name, size and address are passed to the format strings from UiMessages.
				tItemMem.setText(0, String.format(UiMessages.BoardTargetSelection_Composite_InfoTable_Memory_Label,
						mem.getName()));
				tItemMem.setText(1, String.format(UiMessages.BoardTargetSelection_Composite_InfoTable_Size_Label,
						mem.getSize(), mem.getAddress()));
			}
		}

		// Table resizer
		infoTable.getColumn(0).pack();
		infoTable.getColumn(1).pack();
		infoTableLayout.setColumnData(infoTable.getColumn(0),
				new ColumnWeightData(0, infoTable.getColumn(0).getWidth(), false));
		infoTableLayout.setColumnData(infoTable.getColumn(1),
				new ColumnWeightData(100, infoTable.getColumn(1).getWidth(), true));

		layout(true);
	}

	// ============================================================
	// Toolbox
	// ============================================================
	private ArrayList<String> filterListTestedSTDiscoBoard(ArrayList<ITargetPart> listBoards) {
		// check tested
		ArrayList<String> listTestedBoards = new ArrayList<>();
		// Every entry must be a Board, otherwise the cast throws ClassCastException. Only tested,
		// non-custom boards pass, and since the test is a substring match, any name containing
		// "disc" counts.
		for (ITargetPart target : listBoards) {
			Board board = (Board) target;
			if (board.isTested() && !board.isCustom()) {
				if (board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_DISCO)) {
					listTestedBoards.add(board.getName());
				}
			}
		}
		return listTestedBoards;
	}

	/**
	 * Same rule as the discovery filter, using the "eval" keyword.
	 */
	private ArrayList<String> filterListTestedSTEvalBoard(ArrayList<ITargetPart> listBoards) {
		// check tested
		ArrayList<String> listTestedBoards = new ArrayList<>();
		for (ITargetPart target : listBoards) {
			Board board = (Board) target;
			if (board.isTested() && !board.isCustom()) {
				if (board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_EVAL)) {
					listTestedBoards.add(board.getName());
				}
			}
		}
		return listTestedBoards;
	}

	/**
	 * Same rule as the discovery filter, using the "nucleo" keyword.
	 */
	private ArrayList<String> filterListTestedSTNucleoBoard(ArrayList<ITargetPart> listBoards) {
		// check tested
		ArrayList<String> listTestedBoards = new ArrayList<>();
		for (ITargetPart target : listBoards) {
			Board board = (Board) target;
			if (board.isTested() && !board.isCustom() ) {
				if (board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_NUCLEO)) {
					listTestedBoards.add(board.getName());
				}
			}
		}
		return listTestedBoards;
	}

	/**
	 * Custom boards are listed whether or not they are tested, and no keyword check applies.
	 */
	private ArrayList<String> filterListCustomBoard(ArrayList<ITargetPart> listBoards) {
		// no filter by tested
		ArrayList<String> listCustomBoards = new ArrayList<>();
		for (ITargetPart target : listBoards) {
			Board board = (Board) target;
			if (board.isCustom()) {
				listCustomBoards.add(board.getName());
			}
		}
		return listCustomBoards;
	}

	/**
	 * Any untested, non-custom board passes whatever its name; since each one is untested, each
	 * label gets the suffix.
	 */
	private ArrayList<String> filterListNotTestedSTBoard(ArrayList<ITargetPart> listBoards) {
		// check tested
		ArrayList<String> listNotTestedBoards = new ArrayList<>();
		for (ITargetPart target : listBoards) {
			Board board = (Board) target;
			if (!board.isTested() && !board.isCustom()) {
				listNotTestedBoards.add(appendSupportedSuffix(board));
			}
		}
		return listNotTestedBoards;
	}

	/**
	 * A null list gives an empty result. Each checked filter adds its matches in turn, so a board
	 * that matches several filters appears several times; setOrderedComboItems sorts the result
	 * later.
	 */
	private ArrayList<String> getFilteredListBoard(ArrayList<ITargetPart> listBoards) {
		ArrayList<String> listShowBoard = new ArrayList<>();

		if (listBoards != null) {
			if (stBoardDiscoFilterCheck.getSelection()) {
				listShowBoard.addAll(filterListTestedSTDiscoBoard(listBoards));
			}

			if (stBoardEvalFilterCheck.getSelection()) {
				listShowBoard.addAll(filterListTestedSTEvalBoard(listBoards));
			}

			if (stBoardNucleoFilterCheck.getSelection()) {
				listShowBoard.addAll(filterListTestedSTNucleoBoard(listBoards));
			}

			if (customBoardFilterCheck.getSelection()) {
				listShowBoard.addAll(filterListCustomBoard(listBoards));
			}

			if (notTestedBoardFilterCheck.getSelection()) {
				listShowBoard.addAll(filterListNotTestedSTBoard(listBoards));
			}
		}
		return listShowBoard;
	}

	/**
	 * Copies into a new list because an ArrayList<Board> cannot be passed where an
	 * ArrayList<ITargetPart> is expected, since Java generics are invariant.
	 */
	private ArrayList<ITargetPart> getArrayBoardIntoITargetPart(ArrayList<Board> listBoards) {
		ArrayList<ITargetPart> listTargets = new ArrayList<>();
		for (Board board : listBoards) {
			listTargets.add(board);
		}
		return listTargets;
	}

	// ============================================================
	// Utils
	// ============================================================
	private String stripSupportedSuffix(String boardLabel) {
		// Cuts the label at the first occurrence of the suffix; a label without it is returned as
		// is. A null label would throw.
		if (boardLabel.contains(UNSUPPORTED_SUFFIX)) {
			return boardLabel.substring(0, boardLabel.indexOf(UNSUPPORTED_SUFFIX));
		} else {
			return boardLabel;
		}
	}

	private String appendSupportedSuffix(Board board) {
		// Adds the suffix only for untested boards; tested boards keep their plain name.
		if (!board.isTested()) {
			return board.getName() + UNSUPPORTED_SUFFIX;
		} else {
			return board.getName();
		}
	}

	/** get current selected board */
	public Board getBoard() {
		// Null until the user picks or creates a board, and set back to null by any filter or
		// family change and by a removal.
		return currentBoard;
	}

	public Mcu getSelectedMcu() {
		// Can be non-null before any board is chosen, because initialize seeds it from the default
		// board.
		return currentMcu;
	}

	// ============================================================
	// Abstracts elements
	// ============================================================
	// Family selection changed
	public abstract void doOnFamilyUpdate();
	// MCU selection changed
	public abstract void doOnMcuUpdate();
	// Board selection changed
	public abstract void doOnBoardUpdate();
	// Board validity
	public abstract void setValid(boolean hasValidBoard);

}
