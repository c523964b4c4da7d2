package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;

/*******************************************************************************
 * <h1>Mcu :</h1> 
 * Contains all the information for a specific MCU (stm32f407vgtx) such as:
 * <ul>
 * 	<li>: die identification</li>
 * 	<li>: description</li>
 * 	<li>: associated parameters (svd, memories, Cdefine...)</li>
 * </ul>
 * <br>
 *  
 */
@SuppressWarnings({ "nls" })
public class Mcu implements ITargetObject {

	// Element and attribute names for this MCU's stored form.
	public static String ELEMENT_NAME = "mcu";
	public static String ELEMENT_ATTR = "id";
	public static String NAME = "name";
	public static String DIE_ID = "dieId";
	public static String CORE = "core";
	public static String FPU = "fpu";
	public static String FAMILY_ID = "familyId";
	public static String PACKAGE = "package";
	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";

	public static String CDEFINES = "CDefines";

	// The FPU value is appended to this prefix to build the build-option id.
	public static final String OPTION_FPU_PREFIX = "fr.ac6.managedbuild.option.gnu.cross.fpu.";

	/**
	 * Device main attributes
	 * - die : die identifcation
	 * - name : STM mcu external name
	 * - core
	 * - FPU : Floating point unit family
	 * - family : parent family Id 
	 */

	private String id;
	// id is the key used by equals and by getChildren, so it should be set before either is used.
	private String name;				
	private String dieId;			
	private String core;
	private String fpu;
	private Svd svd;
	private String familyId;
	private String mcuPackage;

	/**
	 * Device expected child lists:
	 * - memories : memories associated to mcu
	 * - peripheral
	 * - Ic defines
	 * - Firmware
	 */
	private ArrayList<Memory> 		listMemories =  new ArrayList<Memory>();
	private ArrayList<Peripheral> 	listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware>  	listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine>  		listCDefines = new ArrayList<CDefine>();

	/**
	 * CMSIS device object
	 */
	private  Device deviceSVD ;

	/******************************
	 * Constructor and parse methods *
	 ******************************/
	/**
	 * Default constructor
	 */
	public Mcu() {
	}	

	/**
	 * Constructor
	 * 
	 * @param mcuId
	 */
	public Mcu(String mcuId) {
		// Only the id is set. All lists start empty, and every other field starts as null.
		this();
		this.setId(mcuId);	
	}

	/*****************************
	 * Getter and Setter methods *
	 ******************************/
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDieId() {
		return dieId;
	}

	public void setDieId(String dieId) {
		this.dieId = dieId;
	}

	public String getFpu() {
		return fpu;
	}

	public void setFpu(String fpu) {
		this.fpu = fpu;
	}

	public String getCore() {
		return core;
	}

	public void setCore(String core) {
		this.core = core;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getSvd()
	 */
	@Override
	public Svd getSvd() {
		return svd;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setSvd(fr.ac6.mcu.ide.core.Svd)
	 */
	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	// getPackage and getMcuPackage read and write the same field. They are two names for one
	// value.
	public String getPackage() {
		return this.mcuPackage;
	}

	public void setPackage(String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}
	
	public String getMcuPackage() {
		return mcuPackage;
	}

	public void setMcuPackage(String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getListMemories()
	 */
	@Override
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setListMemories(java.util.ArrayList)
	 */
	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getListPeripherals()
	 */
	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}


	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setListPeripherals(java.util.ArrayList)
	 */
	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getListFirmwares()
	 */
	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setListFirmwares(java.util.ArrayList)
	 */
	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getListCDefines()
	 */
	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setListCDefines(java.util.ArrayList)
	 */
	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getDevice()
	 */
	@Override
	public Device getDevice() {
		return deviceSVD;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#setDevice(fr.ac6.mcu.ide.core.svd.Device)
	 */
	@Override
	public void setDevice(Device device) {
		this.deviceSVD = device;
	}

	
	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#parseCMSIS_SVD(java.io.File)
	 */
	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}


	/**
	 * Return the option associated to core
	 * 
	 * @return
	 */
	public String getCoreOption(){
		// Precondition: core must be non-null and contain "Cortex", otherwise indexOf gives -1 and
		// substring throws. Anything before "Cortex" is dropped. For example, "ARM Cortex-M0+"
		// becomes "cortex-m0plus".
		return this.getCore().substring(this.getCore().indexOf("Cortex")).replace("+", "plus").toLowerCase().trim();
	}

	/**
	 * Return associated parent family Id
	 * @return
	 */
	@Override
	public String getParentId() {
		return getFamilyId();
	}

	/**
	 * Return associated parent
	 * @return the parent if available else return null
	 */
	@Override
	public ITargetPart getParent(){
		if ((this.getParentId() != null) && (!this.getParentId().isEmpty())){
			// Looks the parent up in the shared resources each time. The result is null when no
			// family has that id.
			return MCUIdeResources.getInstance().getFamilyFromId(this.getParentId());
		}
		return null;		
	}

	/**
	 * Return all associated children list
	 */
	@Override
	public ArrayList<ITargetPart> getChildren() {

		// Children are found by scanning every supported board, so the cost grows with the number
		// of boards. A new list is built on each call.
		ArrayList<ITargetPart> listTarget = new ArrayList<ITargetPart>();
		// Get list of boards
		for (ITargetPart target : MCUIdeResources.getInstance().getListSupportedBoards()){
			// Check parent existence
			if (target.getParentId().equals(this.getId())) {
				listTarget.add(target);
			}
		}
		return listTarget;
	}
	
	/**
	 * Return true is Mcu is fpu equiped
	 * @return true if a float point unit type is defined
	 */
	public boolean hasFpu() {
		// Only null means no FPU. An empty string still counts as having one.
		if (getFpu() != null){
			return true;
		}
		return false;
	}

	/**
	 * Return fpu parameter equals to the fpu technology defined
	 * @return the CDT concerned fpu parameter
	 */
	public String getFpuOptionValue() {
		// Takes no account of hasFpu. With no FPU, the option ends in "null".
		return OPTION_FPU_PREFIX+getFpu();			
	}
	
	
	/**
	 * Return true if Mcu objects are equal
	 * 
	 * @param target
	 */
	@Override
	public boolean equals(ITargetPart target){
		if (target == null) {
			return false;
		}

		// Identity is the id alone, so two MCUs with the same id but different contents are equal.
		// This MCU's id must be non-null.
		return this.getId().equals(target.getId());
	}

	/**
	 * Print current object Id
	 */
	@Override
	public String toString() {
		return "Mcu "+ this.id 
				+" - name : "+this.name
				+" - parent family : "+this.familyId;
	}

	/**
	 * This methods will overwrite current mcu parameter by given target one
	 * Typically used to overwrite with user defined parameters
	 * 
	 * @param target
	 */
	public void overwrites(ITargetPart target){
		// Any target that is not an Mcu is ignored without notice. Id and familyId are never
		// overwritten, so the MCU keeps its identity and its parent.
		if (target instanceof Mcu){
			this.setName(((Mcu) target).getName());
			this.setDieId(((Mcu) target).getDieId());
			this.setFpu(((Mcu) target).getFpu());
			this.setCore(((Mcu) target).getCore());
			this.setSvd(((Mcu) target).getSvd());
			this.setPackage(((Mcu) target).getPackage());
			// The lists are taken over as the same objects, not copied, so later changes to the
			// target's lists show up here.
			this.setListMemories(((Mcu) target).getListMemories());
			this.setListPeripherals(((Mcu) target).getListPeripherals());
			this.setListFirmwares(((Mcu) target).getListFirmwares());
			this.setListCDefines(((Mcu) target).getListCDefines());
		}
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ITargetObject#getMcu()
	 */
	@Override
	public Mcu getMcu(){
		return this;
	}

	public Family getFamily(){
		// Unlike getParent, there is no null or empty check on the family id before the lookup.
		return MCUIdeResources.getInstance().getFamilyFromId(getFamilyId());
	}


}
