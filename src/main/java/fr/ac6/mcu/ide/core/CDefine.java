package fr.ac6.mcu.ide.core;

/**
 * A C define: cDefine is the key (a child's define replaces its parent's one with the same key),
 * defineValue is the macro given to the compiler.
 */
public class CDefine {

	// Element and attribute names for this define's stored form.
	public static String ELEMENT_NAME = "CDefine"; //$NON-NLS-1$
	public static String NAME = "name"; //$NON-NLS-1$
	public static String VALUE = "value"; //$NON-NLS-1$

	/**
	 * Only the key; defineValue is what the compiler receives.
	 */
	private String cDefine;
	private String defineValue;

	public CDefine(String cDefine, String defineValue) {
		this.cDefine = cDefine;
		this.defineValue = defineValue;
	}

	public String getcDefine() {
		return cDefine;
	}

	public String getDefineValue() {
		return defineValue;
	}
}
