/*
 * Generates a src/main.c for a managed-build MCU project from a template file that is chosen by
 * the project's MCU family. addMain gets the template path from getSourceTemplateName and the
 * header from getHeaderName, both read from option values of the default configuration's
 * toolchain. It expands the include macro in the template text, then creates the file in the
 * project and refreshes it. Read and write failures are shown in an error dialog with a printed
 * stack trace and are not thrown.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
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
import java.util.Set;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;

public class AddMainTemplate
{
  private static final String REMPLACE_INCLUDE_MACRO = "include";
  private static final String MAIN_TEMPLATE_FILE     = "main_template";


  /**
   * Once main.c exists, IFile.create throws, so a second call on the same project ends in the copy
   * error dialog.
   */
  public static void addMain(IProject project)
  {
    InputStream contents = null;
    String include = getHeaderName(project);
    String includeInst = "// Include board definition header here";
    String fileSourcePath = getSourceTemplateName(project);
    String fileTargetPath = "src"+File.separatorChar+"main.c";
    Set<String> listItem = new HashSet<>();
    Map<String, String> mapRemplace = new HashMap<>();

    listItem.add(REMPLACE_INCLUDE_MACRO);
    // When the board has a standard peripheral library named N, the macro becomes the line
    // #include "N"; otherwise the placeholder comment line is used.
    if(include!=null)
    {
      includeInst = "#include \"" + include + "\"";
    }
    mapRemplace.put(REMPLACE_INCLUDE_MACRO, includeInst);


    try
    {
        // A null path means the plugin resource location could not be computed; raising an
        // IOException sends it to the same dialog as a read error.
        if(fileSourcePath==null)
          throw new IOException("the main template location cannot be resolved");
        File templateFile= FileUtils.createTmpFile(new File(fileSourcePath));
        URL path = templateFile.toURI().toURL();
        String fileContents = ProcessHelper.readFromFile(path);

        fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, ProcessHelper.getReplaceKeys(fileContents), mapRemplace);
        contents = new ByteArrayInputStream(fileContents.getBytes());
    }
    catch(IOException e)
    {
      MCUIdePlugin.errorDialog(new Shell(),"Creating main error", "Add Main failure: cannot read main template source", e);
      e.printStackTrace();
      return;
    }

    try
    {
      IFile iFile = project.getFile(fileTargetPath);
      // Missing folders, here src, are created first because create fails when the parent
      // container does not exist.
      if(!iFile.getParent().exists())
      {
        ProcessHelper.mkdirs(project,project.getFolder(iFile.getParent().getProjectRelativePath()));
      }
      iFile.create(contents, true, null);
      iFile.refreshLocal(IResource.DEPTH_ONE, null);
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }
    catch (CoreException e)
    {
      MCUIdePlugin.errorDialog(new Shell(),"Creating main error", "Add Main failure: cannot copy main" +
                               " template", e);
      e.printStackTrace();
    }

  }

  /**
   * The family id is the parent id of the target named by the MCU option. The result joins
   * resource location, templates dir, family id and main_template with the platform separator, or
   * is null when the resource location cannot be computed.
   */
  private static String getSourceTemplateName(IProject project)
  {
    String familyId = MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(project)
        .getDefaultConfiguration()
        .getToolChain()
        .getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu")
        .getValue().toString()
        ).getParentId();

    try
    {
      return   MCUIdePlugin.getResourceLocation()+File.separatorChar+
                          MCUIdeResources.TEMPLATES_DIR + File.separatorChar +
                          familyId + File.separatorChar+ MAIN_TEMPLATE_FILE;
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
   * Returns the first firmware in the board's list whose type is STD_PERIPH_LIB and whose name is
   * non-empty, or null when the board is unknown or nothing matches.
   */
  private static String getHeaderName(IProject project)
  {

    //need to get lib name
    Board b = MCUIdeResources.getInstance().
        getBoard(
            ManagedBuildManager.getBuildInfo(project)
            .getDefaultConfiguration()
            .getToolChain()
            .getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board")
            .getValue().toString());
    if (b != null)
    {
      for (Firmware f : b.getListFirmwares())
      {
        if(f.getType().equals(Firmware.Type.STD_PERIPH_LIB) && !f.getName().isEmpty())
        {
          return f.getName();
        }
      }
    }
    return null;
  }

}
