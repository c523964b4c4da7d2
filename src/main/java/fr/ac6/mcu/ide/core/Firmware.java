package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.utils.FileUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * <h1>Firmware :</h1>
 * Firmware is one of the elements of the MCU. Ordered lists of several firmware are saved in the MCU element.
 * <br>
 * <br>Firmware described by :
 * <ul>
 *  <li> name : the name of the Firmware
 *  <li> type : the type of the firmware : STD_PERIPH_LIB("stdperiph"), HAL_LIB("hal") from enumeration Type
 *  <li> url : the url file for the library header and source files
 *  <li> patch : the url file for the patch of the library
 *  <li> CDefines : the list of C defines associated to the firmware
 * </ul>
 */
@SuppressWarnings({ "nls" })
public class Firmware implements ICDefined{

	/**
	 * Firmware type enumeration
	 */
	public enum Type {

		/**
		 * The text values are what fromString matches against, ignoring case, so changing one
		 * changes which input strings are recognized.
		 */
		STD_PERIPH_LIB("stdperiph"), //
		HAL_LIB("hal");

		private final String text;

		private Type(final String text) {
			this.text = text;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			// Returns the short text, not the constant name, so the result can go back through
			// fromString.
			return text;
		}

		/**
		 * Return the type from associated string
		 * 
		 * @param text
		 * @return type
		 */
		public static Type fromString(String text) {
			// A null or unknown text gives null rather than an exception, so callers must handle a
			// missing type.
			if (text != null) {
				for (Type type : Type.values()) {
					if (text.equalsIgnoreCase(type.text)) {
						return type;
					}
				}
			}
			return null;
		}
	}
	
	// Element and attribute names for this firmware's stored form.
	public static String ELEMENT_NAME = "firmware";
	public static String NAME = "name";
	public static String URL = "url";
	public static String PATCH = "patch";
	public static String CDEFINES = "CDefines";
	public static String TYPE = "type";

	/**
	 * Attributes managed for firmware
	 * 
	 * - name : Firmware name
	 * - type : Firmware type -> STD_PERIPH_LIB, HAL_LIB
	 * - listCDefines : C defines associated to firmware
	 * - url : firmware download url
	 * - patch : patch associate to firmware
	 */
	private String	name;
	private Type	type;
	private ArrayList<CDefine>  listCDefines;
	private String	url ;
	private String	patch ;

	/**
	 * Constructor of firmware object
	 */
	public Firmware() {
		// Starts with an empty C define list, so getListCDefines is never null after the
		// no-argument constructors.
		this.listCDefines = new ArrayList<CDefine>();
	}
	
	/**
	 * Constructor
	 * 
	 * @param name
	 * @param type
	 */
	public Firmware(String name, Type type) {
		// Runs the default constructor first so the C define list exists before the setters run.
		this();
		this.setName(name);
		this.setType(type);
	}

	/**
	 * Copy parent object to current one
	 * 
	 * @param parent
	 */
	public Firmware(Firmware parent) {
		// The copy does not call this(), so the C define list comes only from the parent. It is
		// the same list object, not a new one, so adding to one shows in the other.
		this.setName(parent.getName());
		this.setType(parent.getType());
		this.setUrl(parent.getUrl());
		this.setPatch(parent.getPatch());
		this.setListCDefines(parent.getListCDefines());			
	}
	
	/*****************************
	 * Getter and Setter methods *
	 ***************************** */
	/**
	 * Return firmware name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set new name value of firmware
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return firmware type
	 * 
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set new firmware type
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Return the firmware url
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set new firmame url
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Return firmware patch value
	 * 
	 * @return the patch
	 */
	public String getPatch() {
		return patch;
	}

	/**
	 * Set firmware patch value
	 * 
	 * @param patch
	 *            the patch to set
	 */
	public void setPatch(String patch) {
		this.patch = patch;
	}

	/**
	 * Return true firmware patchfile is available else return false
	 * 
	 * @return
	 */
	public boolean hasPatch(){
		// Only null counts as no patch. An empty patch string still selects the patch branch in
		// getLatestVersion and getFirmwareScriptLatestVersion, where getPatchFileName then returns
		// null.
		if (patch != null) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ICDefined#getListCDefines()
	 */
	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	/* (non-Javadoc)
	 * @see fr.ac6.mcu.ide.core.ICDefined#setListCDefines(java.util.ArrayList)
	 */
	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}
	
	/**
	 * Return firmware file name
	 * 
	 * @return firmware standard file name
	 */
	public String getFileName(){
		// A null or empty url gives a null file name, which turns off the file-name version
		// lookups.
		if ((this.getUrl() != null) && (!this.getUrl().isEmpty())) {
			return FileUtils.getFileName(this.getUrl());
		}
		return null;		
	}
	
	/**
	 * Return patch file name
	 * 
	 * @return patch standard file name
	 */
	public String getPatchFileName(){
		// A null or empty patch gives a null file name, which turns off the patch file-name
		// lookups.
		if ((this.getPatch() != null) && (!this.getPatch().isEmpty())) {
			return FileUtils.getFileName(this.getPatch());
		}
		return null;		
	}	
	/**
	 * Return firmware base revision associated drivers
	 * 
	 * Taken from the firmware name (FW.&lt;family&gt;.&lt;version&gt;.&lt;revision&gt;) if possible,
	 * else from the file name ending with _v followed by the version digits
	 * 
	 * @return firmware revision in x.y.0 format else return null
	 */
	public String getBaseVersion(){
		
		// The name form is tried first, and a match there means the url file name is never used.
		if ((this.getName() != null) && (!this.getName().isEmpty())) {
			// Handle AC6 naming exemple : FW.STM32F1xx.0.13.0
			Pattern ac6RegExp = Pattern.compile("^\\s*FW\\.[^\\.]+\\.([\\.\\d]+)\\.(\\d+)\\s*$");
			// Group 1 matches greedily but must leave a final ".digits" part. For
			// "FW.STM32F1xx.0.13.0", group 1 is "0.13", and the result is "0.13.0".
			Matcher ac6Matcher = ac6RegExp.matcher(this.getName());

			// If match -> save driver version
			if (ac6Matcher.find()) { 
				return ac6Matcher.group(1)+".0";
			}
		}

		// For example "xxx_v110.zip" gives 1, then 1, with the last 0 dropped, so the result is
		// "1.1.0". "xxx_v1120" gives "1.12.0" because the middle group takes every digit except
		// the first and last.
		if (getFileName() != null) {
			// Version digits after _v : first digit is the version, last digit is the patch level
			Pattern v110RegExp = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)\\d[^\\d]*\\s*$");
			Matcher v110Matcher = v110RegExp.matcher(getFileName());

			// If match -> return x.y.0 format, patch level is ignored
			if (v110Matcher.find()) {					
				// Here the patch level is always written as 0.
				return v110Matcher.group(1)+"."+v110Matcher.group(2)+".0";
			}
		}
		// Unhandled versionning :)
		return null;		
	}

	/**
	 * Return firmware patch revision associated drivers
	 * 
	 * Taken from the firmware name (FW.&lt;family&gt;.&lt;version&gt;) if possible,
	 * else from the patch file name ending with _v followed by the version digits
	 * 
	 * @return firmware revision in x.y.z format is ok else return null
	 */
	public String getPatchVersion(){
		
		if ((this.getName() != null) && (!this.getName().isEmpty())) {
			// Handle AC6 naming exemple : FW.STM32F1xx.1.1.3.6
			Pattern ac6RegExp = Pattern.compile("^\\s*FW\\.[^\\.]+\\.([\\.\\d]+)\\s*$");
			Matcher ac6Matcher = ac6RegExp.matcher(this.getName());

			// If match -> save driver version
			if (ac6Matcher.find()) { 
				return ac6Matcher.group(1);
			}
		}

		// For example "xxx_v113.zip" gives "1.1.3". At least three digits must follow _v, or the
		// result is null.
		if (getPatchFileName() != null) {
			// Version digits after _v : first digit is the version, last digit is the patch level
			Pattern v110RegExp = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)[^\\d]*\\s*$");
			Matcher v110Matcher = v110RegExp.matcher(getPatchFileName());

			// If match -> return format x.y.z
			if (v110Matcher.find()) {					
				return v110Matcher.group(1)+"."+v110Matcher.group(2)+"."+v110Matcher.group(3);
			}
		}
		// Unhandled versionning :)
		return null;
	}

	/**
	 * Return firmware latest version associated drivers
	 * 
	 * @return firmware version in x.y.z format is ok else return null
	 */
	public String getLatestVersion(){
		// Chooses by patch presence only. If a patch is set but its version cannot be parsed, the
		// result is null and there is no fallback to the base version.
		if (this.hasPatch()) {
			return getPatchVersion();
		} else {
			return getBaseVersion();
		}
	}
	
	
	/**
	 * Return the firmware script base version associated drivers
	 * 
	 * => script version is taken from url file name, with [vV][0-9][0-9.]*) pattern
	 *
	 * Exemple:
	 * STM32F4MCUItonSupportCode.v1.4.0.1.jar  => v1.4.0.1
	 * STM32F7MCUItonSupportCode.v22.Rev2  => v22
	 * 
	 * @return firmware script version else return null
	 */
	public String getFirmwareScriptBaseVersion(){
		if (this.getFileName() != null) {

			Pattern v112RegExp = Pattern.compile("([vV][0-9][0-9.]*)\\.[^./]+$");
			Matcher v112Matcher = v112RegExp.matcher(this.getFileName());

			// If match -> return the version part including its v prefix
			if (v112Matcher.find()) {					
				return v112Matcher.group(1);
			}
		}
		// Unhandled versionning :)
		return null;
	}

	/**
	 * Return firmware patch script version associated drivers
	 * 
	 * Exemple:
	 * STM32F4MCUItonSupportCode.v1.4.0.1.jar  => v1.4.0.1
	 * 
	 * => script version is taken from patch file name, with [vV][0-9][0-9.]*) pattern
	 * 
	 * @return firmware script version else return null
	 */
	public String getFirmwareScriptPatchVersion(){
		if (getPatchFileName() != null) {

			// Same pattern as getFirmwareScriptBaseVersion, applied to the patch file name.
			Pattern v112RegExp = Pattern.compile("([vV][0-9][0-9.]*)\\.[^./]+$");
			Matcher v112Matcher = v112RegExp.matcher(getPatchFileName());

			// If match -> return the version part including its v prefix
			if (v112Matcher.find()) {					
				return v112Matcher.group(1);
			}			
		}
		// Unhandled versionning :)
		return null;
	}

	/**
	 * Return firmware script latest version associated drivers
	 * 
	 * @return firmware script version else return null
	 */
	public String getFirmwareScriptLatestVersion(){
		// As with getLatestVersion, a set patch with an unparsable name gives null, with no
		// fallback.
		if (this.hasPatch()) {
			return getFirmwareScriptPatchVersion();
		} else {
			return getFirmwareScriptBaseVersion();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The fields that equals compares, and only those: the C define list is left out.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((patch == null) ? 0 : patch.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Firmware))
			return false;
		Firmware other = (Firmware) obj;
		// Enum constants are compared by identity, and this also handles a null type on either
		// side.
		if (type != other.type)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (patch == null) {
			if (other.patch != null)
				return false;
		} else if (!patch.equals(other.patch))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
	
}
