/*
 * Runs an external flashing tool as a child process to program, erase or reset a microcontroller.
 * Each chip operation first looks up the family of the named MCU. It then resolves the tool path
 * and a loader file under the plugin's flasher location, builds an argument array and starts the
 * process with its output merged and inherited. It blocks until the process exits and returns its
 * exit code, or -1 when the tool path or loader cannot be resolved. getMessage turns those codes
 * into text.
 */
package fr.ac6.mcu.ide.flash;

import fr.ac6.mcu.externaltools.os.IMCUToolsConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

@Deprecated
public class STLinkFlasher {
	
	// Retour Flasher STLINK
	public static final int FLASHER_OK = 0;
	/**
	 * Exit codes of the flasher process as read by getMessage; any other value, including the -1
	 * returned when nothing ran, reads as "Unknown error".
	 */
	public static final int FLASHER_ERR_MFC = 1;
	public static final int FLASHER_ERR_MODULE = 2;
	public static final int FLASHER_ERR_STLINK_NO_DEVICE = 3;
	public static final int FLASHER_ERR_STLINK_DLL_ERR = 4;
	public static final int FLASHER_ERR_STLINK_CONNECT_ERR = 5;
	public static final int FLASHER_ERR_STLINK_USB_COMM_ERR = 6;
	public static final int FLASHER_ERR_STLINK_OLD_FIRMWARE_WARNING = 7;
	
	/**
	 * getMessage reports this code as "Wrong target".
	 */
	public static final int FLASHER_INIT_FAILED = 99;
	

	// Arguments Flasher STLINK
    public static final String FLASHER_ARG_PROG = "-prog";
    /**
     * Used in place of -prog when the family name contains "stm32l1", ignoring case.
     */
    public static final String FLASHER_ARG_PROG_L1 = "-prog_l1";
	public static final String FLASHER_ARG_ERASE = "-erasechip";
	public static final String FLASHER_ARG_LOADER = "-loader";
	public static final String FLASHER_ARG_BINARY = "-binary";
	public static final String FLASHER_ARG_RESET = "-reset";

	
	/**
	 * Writes the binary with the family's loader and returns the tool's exit code once it
	 * finishes; the monitor shows an indeterminate task for the whole call.
	 */
	public static int programChip(String mcuName, String binaryLocation, IProgressMonitor monitor) throws IOException, InterruptedException {
		
		// Stays -1 when the flasher path or loader cannot be resolved; the monitor is still closed
		// below.
		int ret = -1;
		// The family is the parent of the MCU entry, so mcuName must name an MCU known to the
		// resources.
		String familyName = MCUIdeResources.getInstance().getMcu(mcuName).getParent().getName();
		monitor.beginTask("Programming chip...", IProgressMonitor.UNKNOWN);
		
		// getAlgo lists and sorts the algo directory on each call, both here and again when the
		// command is built.
		if(getFlasher()!=null && getAlgo(familyName,mcuName)!=null){
			String argProg = FLASHER_ARG_PROG;
			// Example: family "STM32L1" gives -prog_l1, while "STM32F4" keeps -prog.
			if(familyName.toLowerCase().contains("stm32l1")){
				argProg = FLASHER_ARG_PROG_L1;
			}

			// One argument per path, so a flasher, loader or binary path containing a space stays
			// whole. The tool's output goes to the IDE's standard output, so no unread pipe fills up.
			String[] command = { getFlasher(), argProg,
		    		FLASHER_ARG_LOADER, getAlgo(familyName,mcuName).getAbsolutePath(),
		    		FLASHER_ARG_BINARY, binaryLocation };
			
			// waitFor blocks the calling thread until the tool exits, so exitValue is read only
			// after the process has ended.
			Process programProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.INHERIT).start();
		    programProcess.waitFor();
		    ret = programProcess.exitValue();
		}
	    monitor.done();
	    return ret;
	}


	
	/**
	 * Same steps as programChip, with -reset appended as the last argument so the tool also resets
	 * the target.
	 */
	public static int programChipWithReset(String mcuName, String binaryLocation, IProgressMonitor monitor) throws IOException, InterruptedException {
				
		int ret = -1;
		String familyName = MCUIdeResources.getInstance().getMcu(mcuName).getParent().getName();
		monitor.beginTask("Programming chip...", IProgressMonitor.UNKNOWN);
		if(getFlasher()!=null && getAlgo(familyName,mcuName)!=null){
	    	String argProg = FLASHER_ARG_PROG;
			if(familyName.toLowerCase().contains("stm32l1")){
				argProg = FLASHER_ARG_PROG_L1;
			}

			String[] command = { getFlasher(), argProg,
		    		FLASHER_ARG_LOADER, getAlgo(familyName,mcuName).getAbsolutePath(),
		    		FLASHER_ARG_BINARY, binaryLocation, FLASHER_ARG_RESET };
			// The printed line joins arguments with spaces, so a path with a space reads
			// ambiguously here even though the process gets it whole.
			System.out.println(String.join(" ", command));
			Process programProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.INHERIT).start();
		    programProcess.waitFor();
		    ret = programProcess.exitValue();
		}
	    monitor.done();
	    return ret;
	}
	
	
	
	/**
	 * Erasing needs the loader but no binary, so the command carries only the erase and loader
	 * arguments.
	 */
	public static int eraseChip(String mcuName, IProgressMonitor monitor) throws InterruptedException, IOException {
		
		int ret = -1;
		String familyName = MCUIdeResources.getInstance().getMcu(mcuName).getParent().getName();
		monitor.beginTask("Erasing chip...", IProgressMonitor.UNKNOWN);
		
		if(getFlasher()!=null && getAlgo(familyName,mcuName)!=null){
		    String[] command = { getFlasher(), FLASHER_ARG_ERASE,
		    		FLASHER_ARG_LOADER, getAlgo(familyName,mcuName).getAbsolutePath() };
		    System.out.println("cmd : "+String.join(" ", command));
		    
		    Process eraseProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.INHERIT).start();
		    eraseProcess.waitFor();
		    ret = eraseProcess.exitValue();
		}
	    monitor.done();
	    return ret;
	}
	
	
	/**
	 * Returns the joined path without checking that the file exists; null comes only from a failed
	 * location lookup.
	 */
	private static String getFlasher(){
		try {
			return MCUIdePlugin.getFlasherLocation()+File.separator+IMCUToolsConstants.FLASHER_BIN;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Path of the reset tool; resetSTLink checks that it exists before running it.
	 */
	private static String getReset(){
		try {
			return MCUIdePlugin.getFlasherLocation()+File.separator+IMCUToolsConstants.RESET_BIN;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Trouve l'algorithme de flash correspondant à la MCU spécifiée
	 */
	private static File getAlgo(String familyName, String mcuName){
		try {
			// The loaders are looked for in an "algo" folder beside the flasher tool.
			File algoDir =new File(MCUIdePlugin.getFlasherLocation()+File.separator+"algo");			

			// listFiles returns null when the algo directory is missing or unreadable, so
			// iterating over it would throw a NullPointerException here. The first file whose name
			// matches wins; files are tried in name order, so a loader comes before those whose
			// names extend it and also match (L1 md before mdp, STM32F4 before STM32F429-439).
			File[] algos = algoDir.listFiles();
			Arrays.sort(algos);
			for(File file : algos){
				String fileName = file.getName().toLowerCase();
				// Outside L1 a plain substring test decides, so family "STM32F4" matches any
				// loader whose lowercase name contains "stm32f4".
				if(!familyName.toLowerCase().contains("stm32l1")){
					if (fileName.contains(familyName.toLowerCase())) {
						return file;
					}
				}else{
					// For L1 parts the name must contain both the family and the density suffix.
					// A part whose size gives no suffix has no loader.
					if(fileName.contains(familyName.toLowerCase())&& !getLxSuffix(mcuName).isEmpty() && fileName.contains(getLxSuffix(mcuName)) ){
						return file;
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Maps an exit code from the methods above to a message for the user.
	 */
	public static String getMessage(int retCode){
		switch (retCode){
		case FLASHER_OK: 						return "OK";
		case FLASHER_ERR_MFC: 					return "Fatal Error: MFC initialization failed";
		case FLASHER_ERR_MODULE: 				return "Fatal Error: Get Module Handle failed";
		case FLASHER_ERR_STLINK_NO_DEVICE:		return "ST-Link not detected";
		case FLASHER_ERR_STLINK_DLL_ERR:		return "ST-Link driver has to be installed";
		case FLASHER_ERR_STLINK_CONNECT_ERR: 	return "ST-Link connection error";
		case FLASHER_ERR_STLINK_USB_COMM_ERR: 	return "USB Communication error";
		case FLASHER_ERR_STLINK_OLD_FIRMWARE_WARNING: return "Old ST-Link Firmware error, please update it\n Check on : http://www.st.com/web/en/catalog/tools/PF258165";
		case FLASHER_INIT_FAILED:				return "Wrong target";
		
		default: return "Unknown error";
		}
	}
	
	
	/**
	 * Runs the reset tool with no arguments, and only when its file exists; otherwise it returns
	 * -1 without touching the monitor.
	 */
	public static int resetSTLink(IProgressMonitor monitor) throws IOException, InterruptedException {
		int ret = -1;
		String command = getReset();
		if(new File(command).exists()){
			monitor.beginTask("Resetting St-Link...", IProgressMonitor.UNKNOWN);
	
			Process resetProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.INHERIT).start();
			resetProcess.waitFor();
			ret = resetProcess.exitValue();  
	
			monitor.done();
		}
	    return ret;
	}
	
	/**
	 * Convenience form for callers without a monitor; it drops the exit code and only prints any
	 * exception.
	 */
	public static void resetSTLink()  {
		try {
			resetSTLink(new NullProgressMonitor());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Derives the L1 density suffix from the first ROM entry whose size string is listed. A ROM of
	 * another size is skipped and the search continues, and "" comes back when nothing matches.
	 */
	private static String getLxSuffix(String mcuName){
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		Iterator<Memory> mems = mcu.getListMemories().iterator();
		while(mems.hasNext()){
			Memory mem = mems.next();
			if(mem.getType().equals("ROM")){
				// Sizes are compared as exact strings, so a ROM size of "0x40000" gives "mdp",
				// while the same value written in another form would match nothing.
				if(mem.getSize().equals("0x60000")){
					return "hd";
				}else if(mem.getSize().equals("0x40000")){
					return "mdp";
				}else if(mem.getSize().equals("0x20000")){
					return "md";
				}
			}
		}
		
		return "";
	}
}
