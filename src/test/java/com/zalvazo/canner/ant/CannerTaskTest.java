/*
 * Tests CannerTask by loading a build file into a fresh Ant Project and running one named target
 * per test. A listener collects what the task named "canner" logs at info level, and the tests
 * compare that against expected argument lists. Before each test, two empty jars are created in a
 * temporary folder. The folder is passed to the build file as the "jars" property, and the jar
 * paths close the expected lists.
 */
package com.zalvazo.canner.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 Runs CannerTask as Ant loads it from a build file, with the stand-in canner from stubs/,
 and reads the arguments canner got from what is logged under the task's name.
 */
public class CannerTaskTest {

	@Rule
	public TemporaryFolder jars = new TemporaryFolder();

	/**
	 * Messages are kept in the order they were logged, so the assertions check argument order as
	 * well as content.
	 */
	private final List<String> cannerOutput = new ArrayList<String>();
	private String jarA;
	private String jarB;

	@Before
	public void createJars() throws Exception {
		jarA = jars.newFile("a.jar").getPath();
		jarB = jars.newFile("b.jar").getPath();
	}

	/**
	 * The user properties are set before configureProject, so the build file can read them while
	 * it is parsed, and Ant won't let property tasks override them.
	 */
	private void run(String target) {
		Project project = new Project();
		project.init();
		project.setUserProperty("jars", jars.getRoot().getPath());
		project.setUserProperty("canner", new File("stubs/canner").getAbsolutePath());
		project.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent event) {
				// getTask() is null for messages logged at project or target level, and only exact
				// MSG_INFO passes, which drops verbose and debug output.
				if (event.getTask()!=null && "canner".equals(event.getTask().getTaskName())
						&& event.getPriority()==Project.MSG_INFO) {
					cannerOutput.add(event.getMessage());
				}
			}
		});
		ProjectHelper.configureProject(project, new File("src/test/resources/canner-test.xml"));
		project.executeTarget(target);
	}

	@Test
	public void everyAttributeBecomesItsOptionInOrderThenTheJars() {
		run("all");
		assertEquals(Arrays.asList("-c", "app.cfg", "-t", "template.exe", "-o", "app.exe", "-m", "app.Main",
				"-k", "app.key", "-n", "-v", "jvm.dll", "-j", "-Xmx1g", "-i", "app.ico", "-r", "-s", "APP_CP",
				"-e", "1.8", "-b", "-l", "license.txt", jarA, jarB), cannerOutput);
	}

	@Test
	public void jvmArgumentsAndIconFilesAreSplitOnCommas() {
		run("lists");
		assertEquals(Arrays.asList("-j", "-Xmx1g,x", "-j", "-Dy", "-i", "a.ico", "-i", " b.ico ", jarA,
				"-j", "a", "-j", "", jarA,
				jarA), cannerOutput);
	}

	@Test
	public void withoutFilesetsTheBuildFailsBeforeCannerRuns() {
		BuildException e = assertThrows(BuildException.class, () -> run("no-fileset"));
		assertTrue(e.getMessage(), e.getMessage().contains("Jars must be set through nested filesets"));
		// An empty list shows that canner logged nothing, so it never ran.
		assertEquals(Arrays.asList(), cannerOutput);
	}

	@Test
	public void aFailingCannerFailsTheBuild() {
		assertThrows(BuildException.class, () -> run("canner-fails"));
	}

	@Test
	public void withoutCannerExecutableCannerIsFoundOnTheSearchPath() {
		run("search-path");
		// With no options set, only the jar path shows up.
		assertEquals(Arrays.asList(jarA), cannerOutput);
	}
}
