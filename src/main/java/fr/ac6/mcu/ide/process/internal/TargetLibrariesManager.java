/*
 * Creates and imports Eclipse projects for MCU target libraries. createNewCDTProject builds an
 * empty CDT project and gives it managed-build configurations copied from the static-library
 * project type of the cross toolchain. replaceCProjectManifest then writes a .cproject from a
 * template, filling in the project name and two random configuration ids. createFirmwareProject
 * imports a firmware folder from disk as its own workspace project with an added firmware nature.
 * The first two methods let CoreException propagate, while the import reports its failures by
 * returning null.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class TargetLibrariesManager
{

  private static final String REMPLACE_PROJECT_NAME_MACRO = "PROJECT_NAME";
  private static final String REMPLACE_DEBUG_ID_MACRO="DEBUG_ID";
  private static final String REMPLACE_RELEASE_ID_MACRO="RELEASE_ID";

  /**
   * The project is named name in the workspace root; monitor is passed only to the CDT creation
   * step.
   */
  public static IProject createNewCDTProject (String name,IProgressMonitor monitor) throws OperationCanceledException, CoreException
  {
    //create default CDT project
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IWorkspaceRoot root = workspace.getRoot();
    IProject newProjectHandle = root.getProject(name);
    final IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());

    IProject project = CCorePlugin.getDefault().createCDTProject(description, newProjectHandle, monitor);


    //build configurations
    ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
    // The description is built in memory and takes effect only when setProjectDescription runs at
    // the end, so every configuration must be added before that call.
    ICProjectDescription des = mngr.createProjectDescription(project, false);
    ManagedProject mProj = new ManagedProject(des);

    IConfiguration [] configs = ManagedBuildManager.getExtensionConfigurations(
        ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),
        ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.lib"));

    // Each extension configuration of the toolchain and lib project type becomes a child
    // configuration with a newly calculated id; entries that are not Configuration instances are
    // skipped.
    for (IConfiguration icf : configs)
    {
      if(icf instanceof Configuration)
      {
        Configuration cf = (Configuration) icf;
        String id = ManagedBuildManager.calculateChildId(cf.getId(), null);
        Configuration config = new Configuration(mProj, cf, id, false, true);
        // The configuration description is created from the new configuration's data and attached
        // back to it before its builder, name and artifact are set.
        ICConfigurationDescription cfgDes = des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, config.getConfigurationData());
        config.setConfigurationDescription(cfgDes);
        config.exportArtifactInfo();
        IBuilder bld = config.getEditableBuilder();
        if (bld != null)
          bld.setManagedBuildOn(true);
        config.setName(icf.getName());
        // The build artifact is named after the project, so a project called foo builds an
        // artifact named foo.
        config.setArtifactName(project.getName());
      }
    }
    mngr.setProjectDescription(project, des);
    return project;
  }


  /**
   * Fills a fixed static_lib template; the debug and release ids come from two separate
   * getRandomNumber calls, so each call to this method writes new ids.
   */
  public static void replaceCProjectManifest(IProject project) throws CoreException
  {
    InputStream contents = null;
    Set<String> listItem = new HashSet<>();
    Map<String, String> mapRemplace = new HashMap<>();
    String manifestPath = getManifestTemplate();

    listItem.add(REMPLACE_PROJECT_NAME_MACRO);
    listItem.add(REMPLACE_DEBUG_ID_MACRO);
    listItem.add(REMPLACE_RELEASE_ID_MACRO);

    mapRemplace.put(REMPLACE_PROJECT_NAME_MACRO, project.getName());
    mapRemplace.put(REMPLACE_DEBUG_ID_MACRO, Integer.toString(getRandomNumber()));
    mapRemplace.put(REMPLACE_RELEASE_ID_MACRO, Integer.toString(getRandomNumber()));

    try
    {
      if(manifestPath==null)
        throw new IOException("the manifest template location cannot be resolved");
      File templateFile= FileUtils.createTmpFile(new File(manifestPath));
      URL path = templateFile.toURI().toURL();
      String fileContents = ProcessHelper.readFromFile(path);

      // Keys found in the template are expanded using mapRemplace, which holds values for
      // PROJECT_NAME, DEBUG_ID and RELEASE_ID.
      fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, ProcessHelper.getReplaceKeys(fileContents), mapRemplace);
      contents = new ByteArrayInputStream(fileContents.getBytes());
    }
    catch(IOException e)
    {
      MCUIdePlugin.errorDialog(new Shell(),"Creating main error", "Add Main failure: cannot read main template source", e);
      e.printStackTrace();
      return;
    }

    IFile iFile = project.getFile(".cproject");
    if(!iFile.getParent().exists())
      ProcessHelper.mkdirs(project,project.getFolder(iFile.getParent().getProjectRelativePath()));
    // IFile.create throws if .cproject already exists. This is the only step whose CoreException
    // reaches the caller; a template read error shows a dialog and writes no .cproject.
    iFile.create(contents, true, null);
    iFile.refreshLocal(IResource.DEPTH_ONE, null);
    project.refreshLocal(IResource.DEPTH_INFINITE, null);


  }


  /**
   * Builds resourceLocation/TEMPLATES_DIR/static_lib/cproject_template with the platform
   * separator, or returns null when the resource location cannot be computed.
   */
  private static String getManifestTemplate()
  {
    try
    {
      return MCUIdePlugin.getResourceLocation()+File.separatorChar+
                        MCUIdeResources.TEMPLATES_DIR + File.separatorChar +
                        "static_lib"+ File.separatorChar+ "cproject_template";
    }
    catch (URISyntaxException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Draws one int from a fresh Random and negates a negative value, so -42 becomes 42.
   */
  public static int getRandomNumber()
  {
    Random randomNumber = null;
    randomNumber = new Random();
    int i =randomNumber.nextInt();
    if(i<0)
      i*=-1;
    return i;
  }


  //this is mainly an import
  public static IProject createFirmwareProject(String firmwareLocation, ITargetPart target, Firmware.Type type, IProgressMonitor monitor)
  {
    File firmwareFile = null;
    // A null or empty location, or a path that does not exist or is not a directory, returns null
    // before the workspace is touched.
    if((firmwareLocation!=null)&&(!firmwareLocation.isEmpty()))
    {
      firmwareFile = new File(firmwareLocation);
    }
    if((firmwareFile==null)||(!firmwareFile.exists())||(!firmwareFile.isDirectory()))
    {
      return null;
    }

    //create WS file
    final IWorkspace w = ResourcesPlugin.getWorkspace();
    final IWorkspaceRoot root = w.getRoot();

    // The project takes the folder's last path element as its name; an existing project of that
    // name is returned as it is, with no files copied and no nature added.
    final IProject project = root.getProject(firmwareFile.getName());
    if(project.exists())
    {
      return project;
    }
    try
    {
      // From here on monitor must be non-null, because it is used directly and wrapped for each
      // step.
      monitor.beginTask("Importing firmware into workspace (please wait...)", IProgressMonitor.UNKNOWN);
      project.create(new SubProgressMonitor(monitor,IProgressMonitor.UNKNOWN));
      project.open(new SubProgressMonitor(monitor,IProgressMonitor.UNKNOWN));

      final IProjectDescription description = project.getDescription();
      final String[] natures = description.getNatureIds();
      // The natures are copied into an array one element longer and the firmware nature goes last;
      // if the workspace rejects the set, the project keeps its old natures and the import goes
      // on.
      final String[] newNatures = new String[natures.length + 1];

      //append firmware nature
      System.arraycopy(natures, 0, newNatures, 0, natures.length);
      newNatures[natures.length] = "fr.ac6.mcu.ide.core.MCUFirmwareProjectNature";
      IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
      // only apply new nature, if the status is ok
      if (status.getCode() == IStatus.OK)
      {
        description.setNatureIds(newNatures);
        project.setDescription(description, new SubProgressMonitor(monitor,IProgressMonitor.UNKNOWN));
      }

      //copy files into project
      FileUtils.copyContentFolderInto_Monitor(firmwareFile,new File(project.getLocation().toOSString()),monitor);

      project.refreshLocal(IResource.DEPTH_INFINITE,new SubProgressMonitor(monitor,IProgressMonitor.UNKNOWN));
      // The project is left closed after import. On a CoreException or IOException null is
      // returned.
      project.close(new SubProgressMonitor(monitor,IProgressMonitor.UNKNOWN));
      monitor.done();
    }
    catch (final CoreException e)
    {
      e.printStackTrace();
      monitor.done();
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      monitor.done();
      return null;
    }
    return project;
  }

}
