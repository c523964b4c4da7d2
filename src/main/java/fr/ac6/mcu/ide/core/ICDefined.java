package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * An element carrying C defines (target parts and firmwares)
 */
public interface ICDefined {

	/**
	 * Return list of C defines
	 * 
	 * @return list of C defines
	 */
	public ArrayList<CDefine> getListCDefines();

	/**
	 * Set list of C defines
	 * 
	 * @param listCDefines
	 */
	public void setListCDefines(ArrayList<CDefine> listCDefines);

}
