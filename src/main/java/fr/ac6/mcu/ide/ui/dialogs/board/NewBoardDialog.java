/*
 * Runs a modal SWT dialog that either defines a new custom board from a chosen series, MCU, debug
 * device and debug interface, or imports one from a board definition XML file plus an OpenOCD .cfg
 * script. open() builds the widgets, calls initialize() to fill the combos and preselect defaults,
 * then runs the event loop until the shell is disposed. Field listeners call updateValid(), which
 * enables OK only when isFormValid() passes for the selected mode. OK calls createNewBoard() or
 * createNewBoardFrom(), which write files under the roaming board-definition folder and set
 * isValid and board. The caller reads these through open()'s return value and getBoard().
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

/**
 * Extends the plain SWT Dialog, so it creates and runs its own shell in open(). setDefaultFamily()
 * and setDefaultMcu() only take effect when called before open(), because initialize() reads them
 * once while the dialog is being built.
 */
public class NewBoardDialog extends Dialog {
    private static final String PAGE_TITLE = UiMessages.BoardTargetDefinition_DialogTitle_Label;
    private static final String DEFINE_BOARD_LABEL = UiMessages.BoardTargetDefinition_ModeSelectionNew_RadioButton_Label;
    private static final String IMPORT_BOARD_LABEL = UiMessages.BoardTargetDefinition_ModeSelectionImport_RadioButton_Label;
    private static final String CHIP_GROUP_LABEL = UiMessages.BoardTargetDefinition_BoardSelection_Group_Label;
    private static final String SELECT_SERIE_LABEL = UiMessages.BoardTargetDefinition_Serie_Combo_Label;
    private static final String SELECT_MCU_LABEL = UiMessages.BoardTargetDefinition_Mcu_Combo_Label;

    private Button radioNew;
    private Button radioFrom;
    private Text textPath;
    private Button bBrowse;
    private Text textOpenocd;
    private Button bBrowseOpenOcd;
    private Label lDuplicatedBoardNameWarningIcon;
    private Label lDuplicatedBoardNameWarningMsg;
    private Text textName;
    private Combo comboParentFamily;
    private Combo comboMcu;
    private Combo comboDbgDEV;
    private Combo  comboDbgIF;
    private Button btnOk;
    private Button btnCancel;

    /**
     * Value returned by open(). Only a successful createNewBoard() or createNewBoardFrom() sets it
     * to true, and Cancel resets it to false.
     */
    private boolean isValid = false;
    /**
     * Optional preselection for the series and MCU combos. initialize() uses these only when no
     * template board was given.
     */
    private Family family;
    private Mcu mcu;

    /**
     * Board returned by getBoard(). It is assigned when OK starts a creation, even if writing then
     * fails, so it can be set, or null, while open() returns false.
     */
    private Board board;
    /**
     * First board parsed from the definition file in import mode. It is replaced only when a
     * parsed file yields at least one board, and createNewBoardFrom() consumes it.
     */
    private Board tmpBoard;
    /**
     * Board whose series, MCU, debug device and interface prefill the define-new form. It takes
     * precedence over the family and mcu defaults.
     */
    private Board templateBoard;

    /**
     * While true, the series and MCU selection handlers return without acting. initialize() holds
     * it true for its whole run.
     */
    private boolean isUpdateOnGoing = false;

    public NewBoardDialog(Shell parent) {
        super(parent);
    }

    /**
     * initialize() follows templateBoard.getParent().getParent() to find the series, so the
     * template's MCU must have a parent series.
     */
    public NewBoardDialog(Shell parent, Board templateBoard) {
        super(parent);
        this.templateBoard = templateBoard;
    }


    private String getTitle() {
        return PAGE_TITLE;
    }

    /**
     * Returns true only when a board was created or imported. getBoard() then holds the result.
     * Cancel, closing the window, or a failed creation or import return false.
     */
    public boolean open() {
        Shell parent = getParent();
        final Display display = parent.getDisplay();
        // APPLICATION_MODAL blocks the application's other windows while the loop below runs.
        // CLOSE lets the user dismiss the window, which disposes the shell with isValid still
        // false.
        final Shell shell = new Shell(parent, SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER);
        // The dialog's icons are disposed with its shell.
        LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), shell);
        {
            shell.setMinimumSize(480, 460);
            shell.setText(getTitle());
            shell.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/openstm32_icon_16.png")));

            GridLayout mainlayout = new GridLayout();
            mainlayout.marginHeight = 10;
            mainlayout.marginWidth = 10;
            shell.setLayout(mainlayout);
        }

        {// Source selection
            Label lSource = new Label(shell, SWT.NONE);
            lSource.setText(UiMessages.BoardTargetDefinition_ModeSelection_Label_Text);

            Composite choiceComposite = new Composite(shell, SWT.NONE);
            {
                GridLayout choiceLayout = new GridLayout();
                choiceLayout.numColumns = 2;
                choiceLayout.makeColumnsEqualWidth = true;
                choiceComposite.setLayout(choiceLayout);
                choiceComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
            }

            radioNew = new Button(choiceComposite, SWT.RADIO);
            radioNew.setText(DEFINE_BOARD_LABEL);
            radioNew.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // SWT also fires widgetSelected on the radio button being deselected. The
                    // getSelection() check makes updateChoice() run once per switch, from the
                    // newly chosen button.
                    if (radioNew.getSelection()) {
                        updateChoice();
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });

            radioFrom = new Button(choiceComposite, SWT.RADIO);
            radioFrom.setText(IMPORT_BOARD_LABEL);
            radioFrom.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (radioFrom.getSelection()) {
                        updateChoice();
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
        }

        Label lSep = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        lSep.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite composite = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        {
            // Three columns hold a label, a field, and either a browse button or a field spanning
            // two columns. This same layout object is reused by the chip group below.
            layout.numColumns = 3;
            composite.setLayout(layout);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        }

        Label lFile = new Label(composite, SWT.NONE);
        lFile.setText(UiMessages.BoardTargetDefinition_SelectBoardDefinitionFile_Label_Text);
        lFile.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        textPath = new Text(composite, SWT.BORDER);
        {
            textPath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
            textPath.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    String path = textPath.getText();
                    // Only a path to an existing file is parsed, so partial paths typed key by
                    // key, folders included, are skipped. Validity is still rechecked for every
                    // change.
                    if (!path.isEmpty()) {
                        File configFile = new File(path);
                        if ((configFile != null) && configFile.isFile()) {
                            // A successful parse fills tmpBoard, the name, the MCU and the debug
                            // fields. Setting textName fires its own modify listener, which redoes
                            // the duplicate-name check.
                            updateDefinition(configFile);
                        }
                    }
                    updateValid();
                }
            });
        }
        bBrowse = new Button(composite, SWT.PUSH);
        bBrowse.setText(UiMessages.SystemWorkbench_Browse_PushButton_Label);
        bBrowse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell.getShell(), SWT.NONE);
                dialog.setText(UiMessages.BoardTargetDefinition_SelectBoardDefinitionFile_DialogTitle_Label);
                String[] filterExt = { "*.xml" };
                dialog.setFilterExtensions(filterExt);
                String filepath = dialog.open();
                if (filepath != null) {
                    // The filter does not prevent picking another file, so only paths ending in
                    // .xml are put into the field. The test is case-sensitive, so a file named
                    // board.XML is ignored. Setting the text triggers the path listener and thus
                    // the parse.
                    if (filepath.endsWith(".xml")) {
                        textPath.setText(filepath);
                    }
                }
            }
        });

        Label lOocd = new Label(composite, SWT.NONE);
        lOocd.setText(UiMessages.BoardTargetDefinition_SelectOpenOcdFile_Label_Text);
        lOocd.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        textOpenocd = new Text(composite, SWT.BORDER);
        {
            textOpenocd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
            textOpenocd.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // This field is only checked for being non-empty. The file itself is read only
                    // when OK copies it during an import.
                    updateValid();
                }
            });
        }
        bBrowseOpenOcd = new Button(composite, SWT.PUSH);
        bBrowseOpenOcd.setText(UiMessages.SystemWorkbench_Browse_PushButton_Label);
        bBrowseOpenOcd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell.getShell(), SWT.NONE);
                dialog.setText(UiMessages.BoardTargetDefinition_SelectOpenOcdFile_DialogTitle_Label);
                String[] filterExt = { "*.cfg" };
                dialog.setFilterExtensions(filterExt);
                String filepath = dialog.open();
                if (filepath != null) {
                    // As with the definition file, only names ending exactly in .cfg are accepted.
                    // Setting the text then re-runs the validity check.
                    if (filepath.endsWith(".cfg")) {
                        textOpenocd.setText(filepath);
                    }
                }
            }
        });

        // Separator spanning all three columns, between the file inputs and the board fields.
        new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

        // Empty cell in the first column, so the warning lines up under the fields in columns two
        // and three.
        Label lSpacer = new Label(composite, SWT.NONE);
        lSpacer.setLayoutData(new GridData());
        Composite msgComposite = new Composite(composite, SWT.NONE);
        {
            GridLayout msgLayout = new GridLayout();
            msgLayout.numColumns = 2;
            msgComposite.setLayout(msgLayout);
            msgComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
        }

        // The icon and message are toggled together by updateDuplicatedBoardNameWarningMsg().
        // initialize() hides them at start.
        lDuplicatedBoardNameWarningIcon = new Label(msgComposite, SWT.NONE);
        lDuplicatedBoardNameWarningIcon.setImage(images.createImage(MCUIdePlugin.getImageDescriptor("icons/error_icon.png")));
        lDuplicatedBoardNameWarningMsg = new Label(msgComposite, SWT.NONE);
        lDuplicatedBoardNameWarningMsg.setText(UiMessages.BoardTargetDefinition_Boardname_Info_Label);
        lDuplicatedBoardNameWarningMsg.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

        Label lName = new Label(composite, SWT.NONE);
        lName.setText(UiMessages.BoardTargetDefinition_Boardname_Text_Label);
        lName.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        textName = new Text(composite, SWT.BORDER);
        {
            textName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            // Verify runs before each insertion, and e.text holds only the inserted text. Any
            // character outside ASCII letters, digits, '-' and '_' cancels the whole insertion, so
            // pasting "my board" is rejected entirely because of the space. Deletions pass because
            // their text is empty.
            textName.addListener(SWT.Verify, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    String string = e.text;
                    char[] chars = new char[string.length()];
                    string.getChars(0, chars.length, chars, 0);
                    for (int i = 0; i < chars.length; i++) {
                        if (!('0' <= chars[i] && chars[i] <= '9') && !('a' <= chars[i] && chars[i] <= 'z') && !('A' <= chars[i] && chars[i] <= 'Z') && chars[i] != '-' && chars[i] != '_') {
                            e.doit = false;
                            return;
                        }
                    }
                }
            });

            textName.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // Uses the same isBoardExists() test that isFormValid() applies in both modes.
                    // Whenever the warning is visible, OK is therefore disabled.
                    updateDuplicatedBoardNameWarningMsg(isBoardExists(textName.getText()));
                    updateValid();
                }
            });
        }

        // Selecting a series here replaces the MCU list with the MCUs of that series.
        Group groupParent = new Group(composite, SWT.NONE);
        groupParent.setText(CHIP_GROUP_LABEL);
        groupParent.setLayout(layout);
        groupParent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

        Label lParentFamily = new Label(groupParent, SWT.NONE);
        lParentFamily.setText(SELECT_SERIE_LABEL);
        lParentFamily.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        comboParentFamily = new Combo(groupParent, SWT.READ_ONLY | SWT.BORDER);
        {
            comboParentFamily.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            comboParentFamily.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // A non-empty series name is looked up, and its MCUs replace the MCU list.
                    // That clears the read-only MCU combo's selection, so the following
                    // updateValid() disables OK until an MCU is picked.
                    if (!isUpdateOnGoing) {
                        if (!comboParentFamily.getText().isEmpty()) {
                            Family family = MCUIdeResources.getInstance().getFamily(comboParentFamily.getText());
                            updateMcusFromFamilyCombo(family);
                        }

                        updateValid();
                    }
                }
            });

        }

        Label lMcu = new Label(groupParent, SWT.NONE);
        lMcu.setText(SELECT_MCU_LABEL);
        lMcu.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        comboMcu = new Combo(groupParent, SWT.READ_ONLY | SWT.BORDER);
        {
            comboMcu.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            comboMcu.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (!isUpdateOnGoing) {
                        updateValid();
                    }
                }
            });

        }

        Label lDbgDEV = new Label(composite, SWT.NONE);
        lDbgDEV.setText(UiMessages.BoardTargetDefinition_DebugDevice_Combo_Label);
        lDbgDEV.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        comboDbgDEV = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
        comboDbgDEV.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        comboDbgDEV.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                updateValid();
            }
        });
        // The handler refers to comboDbgIF, which is created further down. The device text only
        // changes once initialize() runs, and by then that field is assigned.
        comboDbgDEV.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                if ((comboDbgDEV != null) && !comboDbgDEV.getText().isEmpty()) {
                    // Retrieve DbgIF list
                    ArrayList<String> arrayDbgIF = OpenOCDScriptGenerator.getMapSupportedDebugDev().get(comboDbgDEV.getText());
                    // A device with no entry in the generator's map leaves the interface list as
                    // it was. Otherwise the list is replaced and its first interface selected, so
                    // a listed device always comes with an interface.
                    if (arrayDbgIF != null) {
                        String[] listDbgIF = arrayDbgIF.toArray(new String[0]);
                        comboDbgIF.setItems(listDbgIF);
                        if (listDbgIF.length > 0) {
                            comboDbgIF.select(0);
                        }
                    }
                }
            }
        });

        Label lDbgIF = new Label(composite, SWT.NONE);
        lDbgIF.setText(UiMessages.BoardTargetDefinition_DebugInterface_Combo_Label);
        lDbgIF.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        comboDbgIF = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
        comboDbgIF.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        comboDbgIF.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                updateValid();
            }
        });

        Label lineBtn = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        lineBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        Composite btnComposite = new Composite(shell, SWT.NONE);
        {
            GridLayout componentLayout = new GridLayout();
            componentLayout.numColumns = 2;
            componentLayout.makeColumnsEqualWidth = true;
            btnComposite.setLayout(componentLayout);
            btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
        }

        btnOk = new Button(btnComposite, SWT.PUSH);
        btnOk.setText(JFaceResources.getString("ok")); //$NON-NLS-1$
        btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnOk.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The form is checked again even though OK is only enabled when it is valid. The
                // shell is disposed after any creation attempt, so a failed write still closes the
                // dialog and open() returns false.
                if (isFormValid()) {
                    if (radioNew.getSelection()) {
                        createNewBoard();
                    } else if (radioFrom.getSelection()) {
                        createNewBoardFrom();
                    }

                    shell.dispose();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        btnCancel = new Button(btnComposite, SWT.PUSH);
        btnCancel.setText(JFaceResources.getString("cancel")); //$NON-NLS-1$
        btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        btnCancel.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clears any earlier result so Cancel always makes open() return false.
                isValid = false;
                shell.dispose();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // initialize() must run after every widget exists, because it fills and selects the combos
        // and hides the warning. pack() then sizes the shell to the filled contents.
        initialize();
        shell.pack();
        shell.open();

        // Standard SWT modal loop: dispatch events until OK, Cancel or the close box disposes the
        // shell, then report the outcome.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return isValid;
    }

    /**
     * Only meaningful when open() returned true. A failed attempt may leave this set, or null
     * after an import with no parsed file.
     */
    public Board getBoard() {
        return board;
    }

    /**
     * Builds a board from the define-new fields. The id is the typed name in lower case, so
     * "My_Board" gives id "my_board" and name "My_Board". The MCU id comes from looking up the
     * selected MCU name. The definition goes under the roaming board-definition folder, and the
     * OpenOCD script is generated into that folder's scripts board subfolder.
     */
    private void createNewBoard() {
        board = new Board(textName.getText().toLowerCase());
        board.setCustom(true);
        board.setName(textName.getText());
        board.setMcuId(MCUIdeResources.getInstance().getMcu(comboMcu.getText()).getId());
        String dbgDEV = comboDbgDEV.getText();
        String dbgIF = comboDbgIF.getText();
        board.setDbgDEV(dbgDEV);
        board.setDbgIF(dbgIF);

        try {
            TargetsParser.createBoard(board, MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR);
            OpenOCDScriptGenerator.generate(board, MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + "board");
            // Success requires the script too: the generator prints its own failures and writes
            // none. An exception from the definition leaves isValid false.
            isValid = new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + "board", board.getId() + ".cfg").exists();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the imported board under the typed name. The definition is written through the
     * parser, then the chosen OpenOCD file is copied under the board id. For example, id
     * "my_board" gives my_board.cfg in the folder createNewBoard() generates into.
     */
    private void createNewBoardFrom() {
        // Import uses the board parsed in updateDefinition(). If no file was parsed, tmpBoard is
        // null, nothing is written and isValid stays false.
        board = tmpBoard;
        if (board != null) {
            // The board takes the name typed, which may differ from the file's, and its files are
            // written under its id where a new board's go.
            board.setId(textName.getText().toLowerCase());
            board.setName(textName.getText());
            board.setCustom(true);
            File scriptFile = new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + "board", board.getId() + ".cfg");
            try {
                TargetsParser.createBoard(board, MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR);

                File openOcdFile = new File(textOpenocd.getText());
                // Files.copy does not create parent folders, so the scripts board folder is
                // created first. REPLACE_EXISTING overwrites a script already stored under this id
                // instead of throwing.
                scriptFile.getParentFile().mkdirs();
                Files.copy(openOcdFile.toPath(), scriptFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Success requires both files to exist in the target folders after writing. An
                // exception leaves isValid false.
                if (board.getDefFile() != null && scriptFile.exists()) {
                    isValid = true;
                }
            } catch (IOException | ParserConfigurationException | TransformerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Define-new mode needs a name, series, MCU, debug device and interface. Import mode needs
     * both file paths and a name. Both modes reject a name that matches an existing board, and
     * with neither radio selected the result is false. File existence is not checked here; a
     * missing OpenOCD file makes the later copy throw, so the import fails.
     */
    private boolean isFormValid() {
        if (radioNew.getSelection()) {
            if (!textName.getText().isEmpty() && !comboParentFamily.getText().isEmpty() && !comboMcu.getText().isEmpty() && !comboDbgDEV.getText().isEmpty() && !comboDbgIF.getText().isEmpty() && !isBoardExists(textName.getText())) {
                return true;
            } else {
                return false;
            }
        }

        if (radioFrom.getSelection()) {
            if (!textPath.getText().isEmpty() && !textOpenocd.getText().isEmpty() && !textName.getText().isEmpty() && !isBoardExists(textName.getText())) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Scans every supported board and compares names after passing both through
     * MCUIdeResources.formattedStr(). A match therefore follows that method's formatting rather
     * than the exact typed text.
     */
    private boolean isBoardExists(String boardName) {
        for (Board board : MCUIdeResources.getInstance().getListSupportedBoards()) {
            if (MCUIdeResources.formattedStr(board.getName()).equals(MCUIdeResources.formattedStr(boardName))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tolerates being called before the labels exist. Both widgets are always set to the same
     * visibility.
     */
    private void updateDuplicatedBoardNameWarningMsg(boolean visible) {
        if (lDuplicatedBoardNameWarningIcon != null) {
            lDuplicatedBoardNameWarningIcon.setVisible(visible);
        }
        if (lDuplicatedBoardNameWarningMsg != null) {
            lDuplicatedBoardNameWarningMsg.setVisible(visible);
        }
    }

    /**
     * Define-new enables the series, MCU and debug combos and disables the file fields, and import
     * does the reverse. The name stays editable in both modes, so an imported board can be
     * renamed.
     */
    private void updateChoice() {
        if (radioNew.getSelection()) {
            textPath.setEnabled(false);
            bBrowse.setEnabled(false);
            textOpenocd.setEnabled(false);
            bBrowseOpenOcd.setEnabled(false);
            textName.setEnabled(true);
            comboParentFamily.setEnabled(true);
            comboMcu.setEnabled(true);
            comboDbgDEV.setEnabled(true);
            comboDbgIF.setEnabled(true);
        } else if (radioFrom.getSelection()) {
            textPath.setEnabled(true);
            bBrowse.setEnabled(true);
            textOpenocd.setEnabled(true);
            bBrowseOpenOcd.setEnabled(true);
            textName.setEnabled(true);
            comboParentFamily.setEnabled(false);
            comboMcu.setEnabled(false);
            comboDbgDEV.setEnabled(false);
            comboDbgIF.setEnabled(false);
        }
    }

    /**
     * Parses the file and keeps only its first board; any other boards in the file are ignored. An
     * empty board list or a parse error leaves tmpBoard at its last value. Errors are shown in a
     * dialog over the parent shell.
     */
    private void updateDefinition(File configFile) {
        if ((configFile != null) && configFile.exists()) {
            TargetsParser targetParser = new TargetsParser(configFile.getAbsolutePath());
            try {
                targetParser.parse();
                if (!targetParser.getListBoards().isEmpty()) {
                    tmpBoard = targetParser.getListBoards().get(0);
                    if (tmpBoard != null) {
                        textName.setText(tmpBoard.getName());
                        // These setText calls on read-only combos only take effect when the text
                        // matches an existing item. The device change also refills the interface
                        // list before the file's interface is applied.
                        comboMcu.setText(tmpBoard.getParent().getName());
                        comboDbgDEV.setText(tmpBoard.getDbgDEV());
                        comboDbgIF.setText(tmpBoard.getDbgIF());
                    }
                }
            } catch (IOException e) {
                MCUIdePlugin.errorDialog(this.getParent(), "Loading board definition error", "Board definition not found", e);
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                MCUIdePlugin.errorDialog(this.getParent(), "Loading board definition error", "Board definition not found", e);
                e.printStackTrace();
            } catch (SAXException e) {
                MCUIdePlugin.errorDialog(this.getParent(), "Loading board definition error", "Board definition not found", e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Called from the field listeners, so the OK button follows isFormValid() after each edit.
     */
    private void updateValid() {
        if (isFormValid()) {
            btnOk.setEnabled(true);
        } else {
            btnOk.setEnabled(false);
        }
    }

    /**
     * Fills the combos once, with isUpdateOnGoing held true. The series combo gets every shown
     * family and selects the first in sorted order, the MCU combo gets all supported MCUs, and the
     * device combo gets the generator's devices. The template board's series and MCU, or else the
     * setDefaultFamily() and setDefaultMcu() values, are then selected. The MCU list is narrowed
     * to the selected series.
     */
    private void initialize() {
        isUpdateOnGoing = true;
        radioNew.setSelection(true);
        textPath.setEnabled(false);
        bBrowse.setEnabled(false);
        textOpenocd.setEnabled(false);
        bBrowseOpenOcd.setEnabled(false);

        updateDuplicatedBoardNameWarningMsg(false);

        ArrayList<String> listFamiliesName = new ArrayList<String>();

        for (Family family : MCUIdeResources.getInstance().getListSupportedShowFamilies()) {
            listFamiliesName.add(family.getName());
        }
        setOrderedComboItems(comboParentFamily, listFamiliesName);
        // With no families, select(0) does nothing and the series stays empty. That keeps OK
        // disabled in define-new mode.
        comboParentFamily.select(0);

        ArrayList<String> listMcusName = new ArrayList<String>();
        for (Mcu mcu : MCUIdeResources.getInstance().getListSupportedMcus()) {
            listMcusName.add(mcu.getName());
        }
        // This full list is replaced below by the MCUs of the selected series whenever that series
        // resolves to a family.
        setOrderedComboItems(comboMcu, listMcusName);

        // Devices keep the map's own key order, unlike the sorted series and MCU lists. The first
        // device is selected, which fills the interface list through the device modify listener.
        comboDbgDEV.setItems(OpenOCDScriptGenerator.getMapSupportedDebugDev().keySet().toArray(new String[0]));
        if (comboDbgDEV.getItemCount() > 0) {
            comboDbgDEV.select(0);
        }

        if (templateBoard != null) {
            // Names must match exactly. When nothing matches, the first series stays selected, and
            // the template's MCU is then looked for only among that series' MCUs.
            for (int i = 0; i < comboParentFamily.getItemCount(); i++) {
                if (comboParentFamily.getItem(i).equals(templateBoard.getParent().getParent().getName())) {
                    comboParentFamily.select(i);
                    break;
                }
            }
            updateMcusFromFamilyCombo(MCUIdeResources.getInstance().getFamily(comboParentFamily.getText()));
            for (int i = 0; i < comboMcu.getItemCount(); i++) {
                if (comboMcu.getItem(i).equals(templateBoard.getParent().getName())) {
                    comboMcu.select(i);
                    break;
                }
            }

            // On the read-only combo, setText selects the matching device if one is listed. Its
            // modify listener first refills the interfaces and selects the first, and the next
            // line then picks the template's interface.
            comboDbgDEV.setText(templateBoard.getDbgDEV());
            comboDbgIF.setText(templateBoard.getDbgIF());
        } else {

            // Without a template, the series chosen through setDefaultFamily() is selected when
            // its name is listed. Otherwise the first series stays.
            if (family != null) {
                for (int i = 0; i < comboParentFamily.getItemCount(); i++) {
                    if (comboParentFamily.getItem(i).equals(family.getName())) {
                        comboParentFamily.select(i);
                        break;
                    }
                }
            }

            updateMcusFromFamilyCombo(MCUIdeResources.getInstance().getFamily(comboParentFamily.getText()));

            // The default MCU is selected only if its name appears among the MCUs of the selected
            // series. Otherwise the MCU combo is left without a selection.
            if (mcu != null) {
                for (int i = 0; i < comboMcu.getItemCount(); i++) {
                    if (comboMcu.getItem(i).equals(mcu.getName())) {
                        comboMcu.select(i);
                        break;
                    }
                }
            }
        }

        // Released last, so later user selections in the series and MCU combos are handled.
        isUpdateOnGoing = false;
    }

    /**
     * A null family, for example from an empty series name, leaves the current MCU list untouched.
     * Otherwise the list becomes the family's child names, sorted.
     */
    private void updateMcusFromFamilyCombo(Family family) {
        if (family != null) {
            ArrayList<String> listMcuName = new ArrayList<String>();
            comboMcu.removeAll();
            for (ITargetPart mcu : family.getChildren()) {
                listMcuName.add(mcu.getName());
            }
            setOrderedComboItems(comboMcu, listMcuName);
        }
    }

    /**
     * Sorts the caller's list in place in natural String order, so uppercase names come first:
     * "STM32F4" sorts before "nucleo". Replacing all items then drops any current selection.
     */
    private void setOrderedComboItems(Combo combo, ArrayList<String> listItems) {
        Collections.sort(listItems);
        String[] listItemsArray = listItems.toArray(new String[0]);
        combo.removeAll();
        combo.setItems(listItemsArray);
    }

    /**
     * Only read by initialize(), so it must be set before open(). It is ignored when a template
     * board was given.
     */
    public void setDefaultFamily(Family family) {
        this.family = family;
    }

    /**
     * Applied only after the series is chosen, and only if this MCU's name is in that series'
     * list. Like the family default, it must be set before open().
     */
    public void setDefaultMcu(Mcu mcu) {
        this.mcu = mcu;
    }
}
