package fr.ac6.mcu.firmware.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Firmware script: says which files of a firmware go into the library and into the project, the
 * symbols, the optional components and what is excluded from the build.
 * <br>
 * A script is a plain text file named &lt;target&gt;_&lt;type&gt;[_&lt;version&gt;].script, where target is the
 * formatted name of a board, MCU or serie, type the firmware type (stdperiph, hal) and version the
 * firmware version it is written for (any version when absent). One statement a line, words
 * separated by blanks, '#' starts a comment:
 * <ul>
 *  <li> library &lt;source&gt; [&lt;destination&gt;] : firmware file or folder copied into the library
 *  <li> project &lt;source&gt; [&lt;destination&gt;] : firmware file or folder copied into the project
 *  <li> symbol &lt;name&gt; : symbol defined in the projects
 *  <li> exclude library|project &lt;path&gt; : copied file or folder excluded from the build
 *  <li> driver &lt;name&gt; or utility &lt;name&gt; : starts an optional component (additional driver or
 *  third-party utility); the statements up to the next component are used only when it is selected
 * </ul>
 * Sources are relative to the firmware directory, or to the additional locations for files it lacks;
 * destinations and excluded paths are relative to the project, the destination defaults to the source.
 * A '*' in the last segment of a source or excluded path matches any file name part; the destination
 * is then the folder receiving the matching files.
 */
public class FirmwareScript {

	public static final String DRIVER = "driver"; //$NON-NLS-1$
	public static final String UTILITY = "utility"; //$NON-NLS-1$
	private static final String LIBRARY = "library"; //$NON-NLS-1$
	private static final String PROJECT = "project"; //$NON-NLS-1$
	private static final String SYMBOL = "symbol"; //$NON-NLS-1$
	private static final String EXCLUDE = "exclude"; //$NON-NLS-1$

	/**
	 * Statements of the base part or of one component
	 */
	private static class Part {
		private String kind;
		private Map<String, List<String[]>> copies = new HashMap<String, List<String[]>>();
		private Map<String, List<String>> excluded = new HashMap<String, List<String>>();
		private List<String> symbols = new ArrayList<String>();

		private Part(String kind) {
			this.kind = kind;
			// Both keys are filled here, so copies.get and excluded.get never give null for
			// LIBRARY or PROJECT.
			for (String destination : new String[] { LIBRARY, PROJECT }) {
				copies.put(destination, new ArrayList<String[]>());
				excluded.put(destination, new ArrayList<String>());
			}
		}
	}

	private File file;
	/**
	 * Holds the statements before the first component. Its kind is null, so getComponentNames
	 * never lists it.
	 */
	private Part base = new Part(null);
	/**
	 * Keeps script order. A name declared twice keeps its first position, but the later part
	 * replaces the earlier one's statements.
	 */
	private Map<String, Part> components = new LinkedHashMap<String, Part>();

	public FirmwareScript(File file) throws IOException {
		this.file = file;
		Part part = base;
		for (String line : Files.readAllLines(file.toPath())) {
			// The comment is stripped and the line split on blanks. An empty or comment-only line
			// gives a single empty word, so it is skipped below, as is any one-word statement.
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
			if (words.length < 2) {
				continue;
			}
			// Every statement after this one, up to the next driver or utility line, goes into the
			// new part.
			if (words[0].equals(DRIVER) || words[0].equals(UTILITY)) {
				part = new Part(words[0]);
				components.put(words[1], part);
			} else if (words[0].equals(LIBRARY) || words[0].equals(PROJECT)) {
				// The destination defaults to the source: "library Drivers/x" copies to Drivers/x
				// in the project.
				part.copies.get(words[0]).add(new String[] { words[1], words.length > 2 ? words[2] : words[1] });
			} else if (words[0].equals(SYMBOL)) {
				part.symbols.add(words[1]);
			} else if (words[0].equals(EXCLUDE) && words.length > 2 && part.excluded.containsKey(words[1])) {
				part.excluded.get(words[1]).add(words[2]);
			}
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return the names of the optional components of this kind (DRIVER or UTILITY), in script order
	 */
	public Set<String> getComponentNames(String kind) {
		Set<String> names = new LinkedHashSet<String>();
		for (Map.Entry<String, Part> component : components.entrySet()) {
			if (kind.equals(component.getValue().kind)) {
				names.add(component.getKey());
			}
		}
		return names;
	}

	/**
	 * Copy the library files of the base part into the project
	 */
	public void populateAutoLibrary(String firmwareLoc, String[] additionalLoc, IProject project) {
		populate(firmwareLoc, additionalLoc, getParts(null), LIBRARY, project);
	}

	/**
	 * Copy the library files of the selected components into the project
	 */
	public void populateAddLibrary(String firmwareLoc, String[] additionalLoc, List<String> listComponents, IProject project) {
		List<Part> parts = getParts(listComponents);
		// getParts always puts the base part first, so removing it leaves only the selected
		// components.
		parts.remove(base);
		populate(firmwareLoc, additionalLoc, parts, LIBRARY, project);
	}

	/**
	 * Copy the library files of the base part and of the selected components into the project
	 */
	public void populateLibrary(String firmwareLoc, String[] additionalLoc, List<String> listComponents, IProject project) {
		populate(firmwareLoc, additionalLoc, getParts(listComponents), LIBRARY, project);
	}

	/**
	 * Copy the project files of the base part and of the selected components into the project
	 */
	public void populateProject(String firmwareLoc, String[] additionalLoc, List<String> listComponents, IProject project) {
		populate(firmwareLoc, additionalLoc, getParts(listComponents), PROJECT, project);
	}

	/**
	 * Copy the project files of the base part only into the project
	 */
	public void populateBareProject(String firmwareLoc, String[] additionalLoc, IProject project) {
		populate(firmwareLoc, additionalLoc, getParts(null), PROJECT, project);
	}

	public List<String> getListAutoSymbols() {
		// This is the script's own list, so changes made by the caller alter the script.
		return base.symbols;
	}

	public List<String> getListCompSymbols(List<String> listComponents) {
		List<String> symbols = new ArrayList<String>();
		for (Part part : getParts(listComponents)) {
			// Base symbols are given by getListAutoSymbols.
			if (part != base) {
				symbols.addAll(part.symbols);
			}
		}
		return symbols;
	}

	/**
	 * @return the existing resources to exclude from the build, of the project (project files) and of
	 * the library project (library files), which may be the same project
	 */
	public Map<IProject, ArrayList<IResource>> getExcluded(IProject project, IProject libProject, List<String> listComponents) {
		Map<IProject, ArrayList<IResource>> mapExcluded = new HashMap<IProject, ArrayList<IResource>>();
		mapExcluded.put(project, new ArrayList<IResource>());
		// When libProject is project, this replaces the first list, so both destinations fill one
		// list.
		mapExcluded.put(libProject, new ArrayList<IResource>());
		for (Part part : getParts(listComponents)) {
			for (String destination : new String[] { LIBRARY, PROJECT }) {
				IProject target = destination.equals(LIBRARY) ? libProject : project;
				for (String path : part.excluded.get(destination)) {
					for (Path match : resolve(target.getLocation().toFile(), path)) {
						// findMember takes a project-relative path, so the absolute match is
						// relativized. Files the workspace does not know give null and are
						// skipped.
						IResource resource = target.findMember(target.getLocation().toFile().toPath().relativize(match).toString());
						if (resource != null) {
							mapExcluded.get(target).add(resource);
						}
					}
				}
			}
		}
		return mapExcluded;
	}

	/*
	 * The base part then the selected components
	 */
	private List<Part> getParts(List<String> listComponents) {
		List<Part> parts = new ArrayList<Part>();
		parts.add(base);
		if (listComponents != null) {
			// Unknown names are skipped. A name listed twice adds its part twice.
			for (String name : listComponents) {
				if (components.containsKey(name)) {
					parts.add(components.get(name));
				}
			}
		}
		return parts;
	}

	private void populate(String firmwareLoc, String[] additionalLoc, List<Part> parts, String destination, IProject project) {
		List<String> locations = new ArrayList<String>();
		// The firmware directory is searched before the additional locations.
		locations.add(firmwareLoc);
		if (additionalLoc != null) {
			for (String location : additionalLoc) {
				locations.add(location);
			}
		}
		File projectDir = project.getLocation().toFile();
		try {
			for (Part part : parts) {
				for (String[] copy : part.copies.get(destination)) {
					// The first location holding the source wins
					for (String location : locations) {
						// The break below stops at the first location with at least one match, so
						// matches in later locations are never merged in.
						List<Path> sources = resolve(new File(location), copy[0]);
						if (!sources.isEmpty()) {
							for (Path source : sources) {
								Path target = new File(projectDir, copy[1]).toPath();
								if (copy[0].contains("*")) { //$NON-NLS-1$
									// into the destination folder, the source's own folder by default
									target = (copy[0].equals(copy[1]) ? target.getParent() : target).resolve(source.getFileName().toString());
								}
								copy(source, target);
							}
							break;
						}
					}
				}
			}
			// Files were written through java.io, so the workspace is refreshed to see them. An
			// IOException stops the remaining copies and skips the refresh.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Files or folders matching the path (with a '*' in its last segment) in the directory
	 */
	private static List<Path> resolve(File directory, String path) {
		List<Path> paths = new ArrayList<Path>();
		File file = new File(directory, path);
		// Only the last segment is matched as a pattern. A '*' in a parent folder is taken as a
		// plain name.
		if (!file.getName().contains("*")) { //$NON-NLS-1$
			if (file.exists()) {
				paths.add(file.toPath());
			}
		} else if (file.getParentFile().isDirectory()) {
			// The glob is matched against file names only: "stm32f4xx_*.c" matches
			// "stm32f4xx_hal.c".
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + file.getName()); //$NON-NLS-1$
			for (File child : file.getParentFile().listFiles()) {
				if (matcher.matches(child.toPath().getFileName())) {
					paths.add(child.toPath());
				}
			}
		}
		return paths;
	}

	private static void copy(Path source, Path target) throws IOException {
		// The walk gives the source first. A single file is copied to target itself, and a folder
		// is merged into target, replacing files with the same name.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = target.resolve(source.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					// Needed when the source is a single file, because the walk never creates its
					// target folder.
					Files.createDirectories(to.getParent());
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
