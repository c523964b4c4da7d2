package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackage;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackageRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class FirmwareHalFinder extends FirmwareFinder {

	public FirmwareHalFinder() {
		super(Firmware.Type.HAL_LIB);
	}

	@Override
	protected Path find(Firmware firmware) {
		// Looks in the MCU's family first, then in the family it names as its own parent.
		Mcu mcu = target.getMcu();
		if (mcu == null) {
			return null;
		}
		Family family = MCUIdeResources.getInstance().getFamilyFromId(mcu.getFamilyId());
		if (family == null) {
			return null;
		}
		Path firmwareLocalPath = getFirmwarePackage(firmware, family);
		if (firmwareLocalPath != null) {
			return firmwareLocalPath;
		}
		Family parentFamily = MCUIdeResources.getInstance().getFamilyFromId(family.getFamilyId());
		firmwareLocalPath = getFirmwarePackage(firmware, parentFamily);
		if (firmwareLocalPath != null) {
			return firmwareLocalPath;
		}
		return null;
	}

	private Path getFirmwarePackage(Firmware firmware, Family family) {
		FirmwarePackage firmwarePackage = null;
		// Only families that list this firmware are searched; a missing one (the parent of a
		// series that has none) is skipped. The first search path holding a package wins, and a
		// search path that raises an IOException is skipped.
		if (family != null && family.getListFirmwares().contains(firmware)) {
			for(String searchPath:searchPathList) {
				try {
					firmwarePackage = new FirmwarePackageRepository(new File(searchPath).toPath(), family, firmware, internalMonitor).getPackage(family, firmware);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (firmwarePackage != null) {
					return firmwarePackage.getParentDirectory();
				}
			}
		}
		return null;
	}
}
