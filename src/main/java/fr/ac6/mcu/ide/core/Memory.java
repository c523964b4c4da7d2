package fr.ac6.mcu.ide.core;

/**
 * A memory area of an MCU or board: name, type (ROM, RAM), size and start address, kept as
 * written in the targets file (e.g. "0x20000", "0x08000000").
 */
public class Memory {

	// Element and attribute names for this memory's stored form.
	public static String ELEMENT_NAME = "memory"; //$NON-NLS-1$
	public static String NAME = "name"; //$NON-NLS-1$
	public static String TYPE = "type"; //$NON-NLS-1$
	public static String SIZE = "size"; //$NON-NLS-1$
	public static String ADDRESS = "address"; //$NON-NLS-1$

	/**
	 * Kept as text, not parsed, so callers needing numbers must read the hex themselves: "0x20000"
	 * is 131072 bytes.
	 */
	private String name, type, size, address;

	public Memory(String name, String type, String size, String address) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSize() {
		return size;
	}

	public String getAddress() {
		return address;
	}
}
