package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * TargetObjet represents the object type associated to a specific board or MCU.
 * Object consist in a specific list of Memories, Ic defines list
 * 
 */
public interface ITargetObject extends ITargetPart{
	
	/**
	 * Return list of memories
	 * 
	 * @return list of all Mcu memories
	 */
	public ArrayList<Memory> getListMemories();

	/**
	 * Set list of memories
	 * 
	 * @param listMemories
	 */
	public void setListMemories(ArrayList<Memory> listMemories);

	/**
	 * Return the option associated to core
	 * 
	 * @return
	 */
	public String getCoreOption();

	/**
	 * Return associated MCU object
	 * @return
	 */
	public Mcu getMcu();

}
