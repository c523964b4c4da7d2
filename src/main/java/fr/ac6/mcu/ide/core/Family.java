/*
 * Models an MCU family, or series, which can nest under a parent family named by familyId and
 * looked up in the shared MCUIdeResources registry. It holds a name, SVD and device data, and
 * lists of peripherals, firmwares and C defines. getChildren walks the registry's supported target
 * parts to gather the MCUs under this family, going down through sub-families, and getShortName
 * derives the series name from the display name.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Family implements ITargetPart{

	public static String ELEMENT_NAME = "family"; //$NON-NLS-1$
	public static String ELEMENT_ATTR = "id"; //$NON-NLS-1$
	
	public static String NAME = "name"; //$NON-NLS-1$
	public static String FAMILY_ID = "familyId"; //$NON-NLS-1$
	
	public static String SVD = "svd"; //$NON-NLS-1$

	public static String PERIPHERALS = "peripherals"; //$NON-NLS-1$
	public static String FIRMWARES = "firmwares"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$
	
	/**
	 * Matches a whole name such as "STM32F4", with optional surrounding spaces, and captures what
	 * follows STM32 ("F4"); any space inside that part makes the match fail.
	 */
	private static Pattern MCU_SERIE_PATTERN = Pattern.compile("^\\s*STM32(\\S+)\\s*$");

	private String id, name;
	private Svd svd;
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
	/**
	 * An empty familyId, the default, marks a top-level family with no parent.
	 */
	private String familyId = "";
	private Device deviceSVD;
	
	public Family ( )
	{
	}
	
	public Family ( String familyId )
	{
		this();
		setId(familyId);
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
	
	/**
	 * For example, the name " STM32L0 " gives "L0", while "STM32 L0", a name without STM32, or a
	 * null name gives null.
	 */
	public String getShortName() {
		if ( getName() != null )
		{
			Matcher m = MCU_SERIE_PATTERN.matcher(getName());
			if ( m.find() )
			{
				return m.group(1);
			}
		}
		return null;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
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
	
	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	@Override
	public Device getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(Device device) {
		this.deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}
	
	@Override
	public String getParentId()
	{
		return getFamilyId();
	}
	
	@Override
	public ITargetPart getParent() 
	{
		// For a top-level family (null or empty familyId) this gives null without asking the
		// registry.
		if ( getParentId()!= null && !getParentId().isEmpty() )
		{
			return MCUIdeResources.getInstance().getFamilyFromId(getParentId());
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return "Family "+id+" - name : "+name+" - parent family : "+getFamilyId();
	}
	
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
	public ArrayList<ITargetPart> getChildren() {
		// For each registered part whose parent id is this family, a sub-family adds its own
		// children recursively but is not listed itself, an MCU is added directly, and any other
		// kind is skipped. For example, family F4 with sub-family F40x holding MCU X, and MCU Y
		// directly under F4, gives X and Y in registry order.
		ArrayList<ITargetPart> listTarget = new ArrayList<ITargetPart>();
		for ( ITargetPart target : MCUIdeResources.getInstance().getListSupportedTargetParts() )
		{
			if ( target.getParentId() != null )
			{
				if ( target.getParentId().equals(this.getId()) )
				{
					if ( target instanceof Family )
					{
						listTarget.addAll(target.getChildren());
					}
					else if ( target instanceof Mcu )
					{
						if ( target.getParentId().equals(this.getId()) )
						{
							listTarget.add(target);
						}
					}
				}
			}
		}
		return listTarget;
	}	

	@Override
	public void overwrites(ITargetPart target)
	{
		// Copies name, SVD and lists by reference. Unlike Board, the device is not copied, and id
		// and familyId are kept.
		if ( target instanceof Family )
		{
			this.setName(((Family)target).getName());
			this.setSvd(((Family)target).getSvd());
			this.setListPeripherals(((Family)target).getListPeripherals());
			this.setListFirmwares(((Family)target).getListFirmwares());
			this.setListCDefines(((Family)target).getListCDefines());
		}
	}
}
