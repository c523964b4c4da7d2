/*
 * Supplies the build environment for a CDT managed-build configuration: a PATH entry that puts the
 * cross-compiler directory and the make directory ahead of the existing PATH, and a
 * compiler_prefix variable holding the toolchain's prefix option. getVariable answers a lookup for
 * one name, and getVariables returns both variables. Each call builds new variable objects from
 * the configuration's toolchain options, so changes to the options show up on the next call and
 * nothing is cached. The compiler path option may contain Eclipse ${...} variables, which are
 * expanded before the path is used.
 */
package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Supply additional environment variables for the toolchain (PATH, prefix, etc).
 */
public class CrossEnvironmentVariableSupplier implements IConfigurationEnvironmentVariableSupplier {
	/**
	 * PATH contribution built from two directories: the compiler directory is always set by
	 * create, while the make directory is null when the make location could not be resolved.
	 */
	private static class PathEnvironmentVariable implements IBuildEnvironmentVariable {
		public static String name = "PATH"; //$NON-NLS-1$
		private File gccPath, makePath;

		private PathEnvironmentVariable(File gccPath, File makePath) {
			this.gccPath = gccPath;
			this.makePath = makePath;
		}

		/**
		 * Reads the cross path option from the configuration's toolchain, expands Eclipse
		 * variables, then prefers a "bin" sub-directory if one exists; for example, an option
		 * "/opt/gcc" with an existing "/opt/gcc/bin" gives "/opt/gcc/bin". The make location is
		 * resolved the same way.
		 */
		public static PathEnvironmentVariable create(IConfiguration configuration) {
			IToolChain toolchain = configuration.getToolChain();
			IOption option = toolchain
					.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.path"); //$NON-NLS-1$
			String pathCompiler = (String) option.getValue();

			// Use VariablesPlugin to expand potential Eclipse variables
			if (pathCompiler.contains("${")) { //$NON-NLS-1$
				try {
					pathCompiler = VariablesPlugin.getDefault().getStringVariableManager()
							.performStringSubstitution(pathCompiler, false);
				} catch (CoreException e) {
					// If substitution fails, only the stack trace is printed, and the unexpanded
					// string is used as the compiler path.
					e.printStackTrace();
				}
			}

			File gccRoot = new File(pathCompiler);
			
			// If a "bin" sub-directory exist, use it as toolchain PATH
			File bin = new File(gccRoot,"bin"); //$NON-NLS-1$
			if (bin.isDirectory())
			{
				gccRoot = bin;
			}

			// Any failure while locating make is printed and leaves makePath null, so the build
			// still gets the compiler directory without make.
			String makePath = null;
			try {
				makePath = MCUIdePlugin.getMakeLocation();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			File makeRoot = null;
			if ( makePath != null )
			{
				// If a "bin" sub-directory exist, use it as toolchain PATH
				makeRoot = new File(makePath);
				File makeBin = new File(makeRoot,"bin"); //$NON-NLS-1$
				if (makeBin.isDirectory())
				{
					makeRoot = makeBin;
				}
			}
			
			return new PathEnvironmentVariable(gccRoot, makeRoot);
		}

		/**
		 * Windows environment names ignore case, so "Path" also matches there; on other systems
		 * only the exact "PATH" matches.
		 */
		public static boolean isVar(String name) {
			return Platform.getOS().equals("win32") ? name.equalsIgnoreCase(PathEnvironmentVariable.name)
					: name.equals(PathEnvironmentVariable.name);
		}

		@Override
		public String getDelimiter() {
			return Platform.getOS().equals("win32") ? ";" : ":"; //$NON-NLS-2$
		}

		@Override
		public String getName() {
			return PathEnvironmentVariable.name;
		}

		@Override
		public int getOperation() {
			// Prepending puts these directories ahead of the existing PATH, so their tools are
			// found before any others with the same name.
			return ENVVAR_PREPEND;
		}

		@Override
		public String getValue() {
			// The compiler directory comes first, then the delimiter and the make directory; for
			// example, on Linux the value is "/opt/gcc/bin:/usr/make/bin", or just "/opt/gcc/bin"
			// when make is unknown.
			String value = ""; //$NON-NLS-1$
			if (this.gccPath != null)
			{
				value += gccPath.getAbsolutePath();
			}

			if (this.makePath != null)
			{
				value += getDelimiter();
				value += makePath.getAbsolutePath();
			}
			
			return value;
		}
	}
	
	private static class PrefixEnvironmentVariable implements IBuildEnvironmentVariable {
		public static String name = "compiler_prefix"; //$NON-NLS-1$
		private String prefix;

		private PrefixEnvironmentVariable(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * Unlike the path option, the prefix option is used as-is, with no Eclipse variable
		 * expansion.
		 */
		public static PrefixEnvironmentVariable create(IConfiguration configuration) {
			IToolChain toolchain = configuration.getToolChain();
			IOption option = toolchain
					.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix"); //$NON-NLS-1$
			String prefixCompiler = (String) option.getValue();

			return new PrefixEnvironmentVariable(prefixCompiler);
		}

		public static boolean isVar(String name) {
			return name.equals(PrefixEnvironmentVariable.name);
		}

		@Override
		public String getDelimiter() {
			// The prefix is a single value that replaces any previous one, so it needs no list
			// delimiter.
			return null;
		}

		@Override
		public String getName() {
			return PrefixEnvironmentVariable.name;
		}

		@Override
		public int getOperation() {
			return ENVVAR_REPLACE;
		}

		@Override
		public String getValue() {
			return this.prefix;
		}
	}

	@Override
	public IBuildEnvironmentVariable getVariable(String variableName, IConfiguration configuration,
			IEnvironmentVariableProvider provider) {
		if (PathEnvironmentVariable.isVar(variableName)) {
			return PathEnvironmentVariable.create(configuration);
		} else if (PrefixEnvironmentVariable.isVar(variableName)) {
			return PrefixEnvironmentVariable.create(configuration);
		}

		// Any name other than PATH or compiler_prefix gets no value from this supplier.
		return null;
	}

	@Override
	public IBuildEnvironmentVariable[] getVariables(IConfiguration configuration, IEnvironmentVariableProvider provider) {
		// The two variable classes don't override Object.equals, so the set keeps both entries,
		// but the order of the returned array is not defined.
		HashSet<IBuildEnvironmentVariable> envVars = new HashSet<IBuildEnvironmentVariable>();

		envVars.add(PathEnvironmentVariable.create(configuration));
		envVars.add(PrefixEnvironmentVariable.create(configuration));

		return envVars.toArray(new IBuildEnvironmentVariable[envVars.size()]);
	}

}
