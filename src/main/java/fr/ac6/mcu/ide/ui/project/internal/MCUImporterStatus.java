/*
 * Keeps one status object for the whole process, created on the first getInstance call. A test
 * usually chains calls, for example getInstance().reset().setExist(true).setDoable(false). Only
 * getInstance is synchronized, not the setters or getters.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;

/**
 * Shared status of the last import test; the setters return the status so they can be chained.
 */
public class MCUImporterStatus implements IMCUImporterStatus {

	private static MCUImporterStatus instance;

	private boolean exist;
	private boolean doable;
	private String errorMessage;

	public static synchronized MCUImporterStatus getInstance() {
		if (instance == null) {
			instance = new MCUImporterStatus();
		}
		return instance;
	}

	/**
	 * Clears the result of the previous test so that the fields left unset read as false or null.
	 */
	public MCUImporterStatus reset() {
		exist = false;
		doable = false;
		errorMessage = null;
		return this;
	}

	public MCUImporterStatus setExist(boolean exist) {
		this.exist = exist;
		return this;
	}

	public MCUImporterStatus setDoable(boolean doable) {
		this.doable = doable;
		return this;
	}

	public MCUImporterStatus setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	@Override
	public boolean isExist() {
		return exist;
	}

	@Override
	public boolean isDoable() {
		return doable;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}
