package fr.ac6.mcu.ide.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.ac6.mcu.ide.process.SetProjectStructureOperation;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cross build environment: PATH and compiler_prefix of a configuration, from its tool-chain options.
 */
public class HeadlessCrossEnvironmentTest {

	@TempDir
	Path tmp;

	@Test
	void pathAndPrefixFollowTheToolChainOptions() throws Exception {
		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		// A value variable naming the temporary folder, so the path option can hold an unexpanded
		// ${...} reference.
		IValueVariable[] root = { variables.newValueVariable("mcu_test_toolchains", null, false, tmp.toString()) };
		variables.addVariables(root);
		IProject project = TargetLibrariesManager.createNewCDTProject("CrossEnvironmentProject", new NullProgressMonitor());
		try {
			IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
			IEnvironmentVariableProvider env = ManagedBuildManager.getEnvironmentVariableProvider();
			setOption(config, "prefix", "arm-test-eabi-");

			// variables expanded, the bin folder of a tool-chain root taken, no make folder shipped
			// for this OS: the folder alone is put before the inherited PATH
			Files.createDirectories(tmp.resolve("gcc/bin"));
			setOption(config, "path", "${mcu_test_toolchains}/gcc");
			// With the third argument true the inherited PATH is appended. The checks below pass
			// false and get the folder alone.
			assertEquals(tmp.resolve("gcc/bin") + File.pathSeparator + System.getenv("PATH"),
					env.getVariable("PATH", config, true, false).getValue());
			assertEquals("arm-test-eabi-", env.getVariable("compiler_prefix", config, true, false).getValue());

			// a folder without bin is taken as it is
			Files.createDirectories(tmp.resolve("tools"));
			setOption(config, "path", "${mcu_test_toolchains}/tools");
			assertEquals(tmp.resolve("tools").toString(), env.getVariable("PATH", config, false, false).getValue());

			// a new project's default path: the declared compiler root, /usr, whose bin folder is taken
			new SetConfigWizardPage();
			SetProjectStructureOperation.setToolChainOptions(project);
			assertEquals("/usr/bin", env.getVariable("PATH", config, false, false).getValue());
		} finally {
			// Runs even when an assertion fails, so neither the project nor the global variable
			// leaks into other tests.
			project.delete(true, true, null);
			variables.removeVariables(root);
		}
	}

	/**
	 * Option ids share the prefix fr.ac6.managedbuild.option.gnu.cross., e.g. "path" gives
	 * ...cross.path.
	 */
	private static void setOption(IConfiguration config, String name, String value) {
		IToolChain toolchain = config.getToolChain();
		ManagedBuildManager.setOption(config, toolchain,
				toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross." + name), value);
	}
}
