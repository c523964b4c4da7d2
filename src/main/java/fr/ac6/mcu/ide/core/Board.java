/*
 * Models a board: a target identified by id whose parent is an MCU named by mcuId and looked up in
 * the shared MCUIdeResources registry. It holds debug interface and device strings, SVD and device
 * data, and lists of memories, peripherals, firmwares and C defines. The core option and the MCU
 * both come from that parent, so they need mcuId to name a registered MCU. overwrites copies
 * another board's content into this one but keeps this board's id and mcuId.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;

public class Board implements ITargetObject {

	public static String ELEMENT_NAME = "board"; //$NON-NLS-1$
	public static String ELEMENT_ATTR = "id"; //$NON-NLS-1$
	
	public static String NAME = "name"; //$NON-NLS-1$
	public static String MCU_ID = "mcuId"; //$NON-NLS-1$
	public static String DBG_IF = "dbgIF"; //$NON-NLS-1$
	public static String DBG_DEV = "dbgDEV"; //$NON-NLS-1$
	
	public static String MEMORIES = "memories"; //$NON-NLS-1$
	public static String SVD = "svd"; //$NON-NLS-1$

	public static String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$

	private String id, name, dbgIF, dbgDEV;
	private Svd svd;
	/**
	 * The lists start empty, never null; the setters replace the list reference itself, so a list
	 * passed in is shared with the caller.
	 */
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	private String mcuId;
	private Device deviceSVD;
	private boolean custom, tested;
	
	/**
	 * A new board counts as tested and built-in (not custom) until the setters say otherwise.
	 */
	public Board ( )
	{
		setTested(true);
		setCustom(false);
	}
	
	public Board (String boardId)
	{
		this();
		setId(boardId);
	}
	

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getDbgIF() {
		return dbgIF;
	}

	public void setDbgIF(String dbgIF) {
		this.dbgIF = dbgIF;
	}

	public String getDbgDEV() {
		return dbgDEV;
	}

	public void setDbgDEV(String dbgDEV) {
		this.dbgDEV = dbgDEV;
	}

	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	/**
	 * Returns the live list, so any changes a caller makes affect this board directly.
	 */
	@Override
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}
	
	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}
	
	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}
	
	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}
	
	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}
	
	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}
	
	public String getMcuId() {
		return mcuId;
	}

	public void setMcuId(String mcuId) {
		this.mcuId = mcuId;
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean isTested) {
		this.tested = isTested;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean isCustom) {
		this.custom = isCustom;
	}

	@Override
	public Device getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(Device device) {
		this.deviceSVD = device;
	}

	/**
	 * Left empty, so this class does no SVD parsing of its own.
	 */
	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}
	
	/**
	 * Relies on getParent returning an Mcu; with no mcuId the parent is null and this call throws
	 * a NullPointerException.
	 */
	@Override
	public String getCoreOption()
	{
		return ((Mcu)getParent()).getCoreOption();
	}

	@Override
	public String getParentId() {
		return getMcuId();
	}
	
	@Override
	public ITargetPart getParent() 
	{
		// A null or empty mcuId means the board has no parent, and the registry is not consulted.
		if ( getParentId()!= null && !getParentId().isEmpty() )
		{
			return MCUIdeResources.getInstance().getMcuFromId(getParentId());
		}
		return null;
	}
	
	@Override
	public ArrayList<ITargetPart> getChildren() {
		// Boards are leaves of the target tree; this returns null rather than an empty list, so
		// callers must check for it.
		return null;
	}	
	
	@Override
	public String toString()
	{
		return "Board "+id+" - name : "+name+" - parent mcu : "+mcuId;
	}
	
	/**
	 * Only custom boards have a definition file. It is the XML file in the roaming
	 * board-definition directory whose name, without its extension, equals the id; for example,
	 * "myboard.xml" matches id "myboard". Built-in boards, or custom boards with no matching file,
	 * give null.
	 */
	public File getDefFile()
	{
		if ( custom )
		{
			File directory = new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar + MCUIdeResources.BOARD_DEF_DIR);
			for ( File f : directory.listFiles() )
			{
				if ( f.getName().endsWith(".xml") ) //$NON-NLS-1$
				{
					String name = f.getName();
					name = name.substring(0, name.lastIndexOf("."));
					if ( name.equals(this.id))
					{
						return f;
					}
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Compares ids only, with any ITargetPart, so a board and an MCU with the same id count as
	 * equal. This overload is not Object.equals, so collections don't use it.
	 */
	@Override
	public boolean equals(ITargetPart target)
	{
		if ( target == null )
		{
			return false;
		}
		return this.getId().equals(target.getId());
	}
	
	@Override
	public void overwrites(ITargetPart target)
	{
		// Targets that are not boards are ignored. The lists are taken by reference, so afterwards
		// both boards share the same list objects.
		if ( target instanceof Board )
		{
			this.setName(((Board)target).getName());
			this.setDbgIF(((Board)target).getDbgIF());
			this.setDbgDEV(((Board)target).getDbgDEV());
			this.setSvd(((Board)target).getSvd());
			this.setDevice(((Board)target).getDevice());
			this.setListMemories(((Board)target).getListMemories());
			this.setListPeripherals(((Board)target).getListPeripherals());
			this.setListFirmwares(((Board)target).getListFirmwares());
			this.setListCDefines(((Board)target).getListCDefines());
			this.setTested(((Board)target).tested);
			this.setCustom(((Board)target).custom);
		}
	}
	
	@Override
	public Mcu getMcu()
	{
		return (Mcu)getParent();
	}
}
