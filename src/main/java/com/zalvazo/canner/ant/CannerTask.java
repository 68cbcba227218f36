/*
 * Ant task that gathers its settings through attribute setters and nested filesets, then runs an
 * external command by building and executing an ExecTask. execute() turns each set attribute into
 * a flag, or a flag plus value, in a fixed order, with every file matched by the filesets added as
 * plain path arguments after all flags. Unset string attributes and false booleans add nothing, so
 * the command gets only what the build file supplies.
 */
package com.zalvazo.canner.ant;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.FileSet;

/**
 Canner Task
 */

public class CannerTask extends Task {
	
	private String templateFile;
	private String outputExecutable;
	private String configFile;
	private String mainClass;
	private String keyFile;
	private boolean generateNewKey;
	private String jvmName;
	private String jvmArguments;
	private boolean recurseJars = false;
	private String cannerExecutable;
	private String iconFiles;
	private String classpathVariable;
	private String minimumJREVersion;
	/**
	 * Filled by addFileset in declaration order; execute() needs at least one entry and adds their
	 * matched files in this order.
	 */
	private Vector filesets = new Vector();
	private boolean allowCtrlBreak = false;
	private String licenseFile;
	
	/**
	 * Separates JVM arguments inside jvmArguments; written twice in a row it stands for one
	 * literal comma inside an argument.
	 */
	private static final char JVM_ARG_DELIMITER = ',';
	
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public void setOutputExecutable(String outputExecutable) {
		this.outputExecutable = outputExecutable;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}
	
	public void setGenerateNewKey(boolean generateNewKey) {
		this.generateNewKey = generateNewKey;
	}

	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}

	public void setJvmName(String jvmName) {
		this.jvmName = jvmName;
	}

	public void setJvmArguments(String jvmArguments) {
		this.jvmArguments = jvmArguments;
	}

	public void setIconFiles(String iconFiles) {
		this.iconFiles = iconFiles;
	}

	public void setCannerExecutable(String cannerExecutable) {
		this.cannerExecutable = cannerExecutable;
	}

	public void setRecurseJars(boolean recurseJars) {
		this.recurseJars = recurseJars;
	}

	public void addFileset(FileSet set) {
        filesets.add(set);
    }

	public void setClasspathVariable(String classpathVariable) {
		this.classpathVariable = classpathVariable;
	}
	
	public void setMinimumJREVersion(String minimumJREVersion) {
		this.minimumJREVersion = minimumJREVersion;
	}
	
	public void setAllowCtrlBreak(boolean allowCtrlBreak) {
		this.allowCtrlBreak = allowCtrlBreak;
	}
	
	public void setLicenseFile(String licenseFile) {
		this.licenseFile = licenseFile;
	}
	
	/**
	 Called by the project to let the task do its work.
	 
	 @throws BuildException The build failed.
	 */
	public void execute() throws BuildException {
		// no jars found? oops, there's a problem...
		if (filesets.size()==0) throw new BuildException("Jars must be set through nested filesets");
		
		// create exec task that runs canner
		ExecTask task = (ExecTask)project.createTask("exec");
		// Falls back to the bare name canner when no executable attribute was set.
		task.setExecutable(cannerExecutable!=null?cannerExecutable:"canner");
		
		if (configFile!=null) {
			task.createArg().setValue("-c");
			task.createArg().setValue(configFile);
		}
		if (templateFile!=null) {
			task.createArg().setValue("-t");
			task.createArg().setValue(templateFile);
		}
		if (outputExecutable!=null) {
			task.createArg().setValue("-o");
			task.createArg().setValue(outputExecutable);
		}
		if (mainClass!=null) {
			task.createArg().setValue("-m");
			task.createArg().setValue(mainClass);
		}

		if (keyFile!=null) {
			task.createArg().setValue("-k");
			task.createArg().setValue(keyFile);
		}
		
		if (generateNewKey) {
			task.createArg().setValue("-n");
		}

		if (jvmName!=null) {
			task.createArg().setValue("-v");
			task.createArg().setValue(jvmName);
		}
		if (jvmArguments!=null) {
			// split on the delimiter; a doubled delimiter stands for a literal one
			int lastpos = 0, pos = 0;
			StringBuffer arg = new StringBuffer();
			// Each pass consumes text up to the next delimiter, either appending it to the pending
			// argument or ending that argument. Trace "-Xmx512m,-Da=b,,c": the first comma emits
			// -j -Xmx512m, and the doubled comma appends "-Da=b," and skips both characters.
			while (lastpos<jvmArguments.length() && (pos=jvmArguments.indexOf(JVM_ARG_DELIMITER, lastpos))!=-1) {
				// A delimiter followed by another delimiter is an escaped comma, so the argument
				// continues instead of ending.
				if (pos<jvmArguments.length()-1 && jvmArguments.charAt(pos+1)==JVM_ARG_DELIMITER) {
					arg.append(jvmArguments.substring(lastpos, pos + 1));
					lastpos = pos + 2;
				}
				else {
					arg.append(jvmArguments.substring(lastpos, pos));
					task.createArg().setValue("-j");
					task.createArg().setValue(arg.toString());
					arg = new StringBuffer();
					lastpos = pos+1;
				}					
			}
			// Emits the text after the last single delimiter. With no delimiter at all, pos is -1
			// and the whole string becomes one argument. An empty string leaves lastpos and pos
			// both 0, so no -j argument is added.
			if (lastpos!=pos) {
				arg.append(jvmArguments.substring(lastpos));
				task.createArg().setValue("-j");
				task.createArg().setValue(arg.toString());
			}
		}
		
		if (iconFiles!=null) {
			// StringTokenizer drops empty tokens, so "a.ico,,b.ico" gives two -i arguments. There
			// is no escape for a comma in an icon path.
			StringTokenizer st = new StringTokenizer(iconFiles, ",");
			while (st.hasMoreTokens()) {
				task.createArg().setValue("-i");
				task.createArg().setValue(st.nextToken());
			}
		}
		
		if (recurseJars) {
			task.createArg().setValue("-r");
		}
		
		if (classpathVariable!=null) {
			task.createArg().setValue("-s");
			task.createArg().setValue(classpathVariable);
		}
		
		if (minimumJREVersion!=null) {
			task.createArg().setValue("-e");
			task.createArg().setValue(minimumJREVersion);
		}
		
		if (allowCtrlBreak) {
			task.createArg().setValue("-b");
		}
		
		if (licenseFile!=null) {
			task.createArg().setValue("-l");
			task.createArg().setValue(licenseFile);
		}
		
		// Paths come last, after every flag, each one resolved against its fileset's base
		// directory.
		for (int i=0; i<filesets.size(); i++) {
			FileSet set = (FileSet)filesets.get(i);
			DirectoryScanner scanner = set.getDirectoryScanner(project);
            String[] files = scanner.getIncludedFiles();
            for (int j=0; j<files.length; j++) {
            	File src = new File(set.getDir(project), files[j]);
    			task.createArg().setValue(src.getPath());
            }
		}
		
		// fail the build if canner fails
        task.setFailonerror(true);
		// Reuses this task's name, so the exec output is logged under it rather than under exec.
		task.setTaskName(getTaskName());
		task.execute();
	}
	
}
