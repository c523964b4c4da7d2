package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;

/**
 * A node of the target tree: family (serie), MCU or board.
 * Parent and children are looked up by id in the targets database.
 */
public interface ITargetPart extends ICDefined {

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public Svd getSvd();

	public void setSvd(Svd svd);

	public ArrayList<Peripheral> getListPeripherals();

	public void setListPeripherals(ArrayList<Peripheral> listPeripherals);

	public ArrayList<Firmware> getListFirmwares();

	public void setListFirmwares(ArrayList<Firmware> listFirmwares);

	public Device getDevice();

	public void setDevice(Device device);

	public void parseCMSIS_SVD(File cmsisFile);

	/**
	 * Return the parent id (empty or null when none)
	 */
	public String getParentId();

	/**
	 * Return the parent part, or null
	 */
	public ITargetPart getParent();

	/**
	 * Return the children parts
	 */
	public ArrayList<ITargetPart> getChildren();

	/**
	 * An overload taking ITargetPart, not an override of equals(Object), so collections and
	 * equals(Object) calls never use it.
	 */
	public boolean equals(ITargetPart target);

	/**
	 * Overwrite current part content with the given one
	 */
	public void overwrites(ITargetPart target);

}
