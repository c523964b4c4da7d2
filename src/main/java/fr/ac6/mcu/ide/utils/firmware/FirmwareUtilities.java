package fr.ac6.mcu.ide.utils.firmware;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;

/**
 * Class used to get firmware from any target element or parents of the element
 */
public class FirmwareUtilities {

	/**
	 * True when the element or any of its parents declares firmware of this type.
	 */
	public static boolean hasFirmware(ITargetObject target, Firmware.Type libType) {
		if (getFirmware(target, libType) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Scan a Family, SubFamily, MCU or Board and its parents for the library.
	 * 
	 * @param type Type of lib to search
	 * @return the associated firmware containing the lib.
	 */
	public static Firmware getFirmware(ITargetPart target, Firmware.Type type) {
		// Recurses up the parent chain. A null target or type yields null.
		if (target != null && type != null) {
			if (target.getParent() == null) {
				return getElementFirmware(target, type);
			} else {
				return unionFirmware(getElementFirmware(target, type), getFirmware(target.getParent(), type));
			}
		}
		return null;
	}

	/**
	 * Merges the element's entry (top) over its parent's (bottom). The child's name, URL and C
	 * defines replace the parent's only when they are non-empty; all other fields come from the
	 * parent. If either side is missing, the other is returned unchanged.
	 */
	private static Firmware unionFirmware(Firmware topFirmware, Firmware bottomFirmware) {
		Firmware firmware = null;
		if (bottomFirmware != null) {
			if (topFirmware != null && topFirmware.getType().equals(bottomFirmware.getType())) {
				firmware = new Firmware(bottomFirmware);
				if (topFirmware.getName() != null && !topFirmware.getName().isEmpty()) {
					firmware.setName(topFirmware.getName());
				}
				if (topFirmware.getUrl() != null && !topFirmware.getUrl().isEmpty()) {
					firmware.setUrl(topFirmware.getUrl());
				}
				if (topFirmware.getListCDefines() != null && topFirmware.getListCDefines().size() > 0) {
					firmware.setListCDefines(topFirmware.getListCDefines());
				}
			} else {
				return bottomFirmware;
			}
		} else {
			return topFirmware;
		}
		return firmware;
	}

	private static Firmware getElementFirmware(ITargetPart target, Firmware.Type type) {
		if (target != null && type != null) {
			// The first entry of the requested type wins.
			for (Firmware firmware : target.getListFirmwares()) {
				if (firmware.getType().equals(type)) {
					return firmware;
				}
			}
		}
		return null;
	}
}
