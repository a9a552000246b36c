/*
 * Runs the eclipse setup and unsetup tasks on a workspace module and checks the files they write
 * and remove. JAVA is compiled into a plugin whose eclipse nature adds a nature and a build
 * command, stores the java version as a jdt setting, and writes dependency counts into .classpath.
 * setUp makes acme-core depend on acme-base and a java.jre tagged 17, and use both the java and
 * upper builders on main and test text sources.
 */
package dorriria.core.run;

import dorriria.TestWorkspace;
import dorriria.util.IOUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EclipseSetupTest {

    /** A builder with an eclipse nature that reports what it is handed. */
    private static final String JAVA = "package acme;\n"
            + "import dorriria.api.*; import dorriria.api.common.*; import dorriria.api.plugin.*; import dorriria.compat.*; import java.io.*;\n"
            + "public class Java extends AbstractBuilder {\n"
            + "  public void build(IBuilderArgument arg) {}\n"
            + "  public IEclipseNature getEclipseNature() {\n"
            + "    return arg -> {\n"
            + "      IModuleWorkspaceProject p = arg.getModuleWorkspaceProject();\n"
            + "      p.asEclipseProject().addNature(\"java.nature\");\n"
            + "      p.asEclipseProject().addBuildCommand(\"java.builder\");\n"
            + "      try {\n"
            + "        p.asEclipseProject().setSetting(\"jdt\", \"source\", p.getJavaVersion());\n"
            + "        p.writeProjectFile(\".classpath\", \"workspace=\" + p.getWorkspaceDependencies(Scope.MAIN).size()\n"
            + "            + \" released=\" + ((IModuleProjectInCompat) p).getReleasedDependencies(Scope.MAIN).size());\n"
            + "      } catch (IOException e) { throw new BuildPluginException(e); }\n"
            + "    };\n"
            + "  }\n"
            + "}\n";

    @Rule
    public TestWorkspace w = new TestWorkspace();

    @Before
    public void setUp() throws Exception {
        w.upperPlugin();
        w.plugin("acme-java", "<declare-builder class=\"acme.Java\"/>", "acme.Java", JAVA);
        w.module("acme-base", "", "");
        w.module("acme-core", "<dependency source=\"local\" name=\"base\"/><system name=\"java.jre\" tag=\"17\"/>",
                "<builder source=\"local\" name=\"java\"/><builder source=\"local\" name=\"upper\"/>");
        w.write("acme-core/src/main/text/a.txt", "a");
        w.write("acme-core/src/test/text/t.txt", "t");
    }

    @Test
    public void setsUpAndUnsetsAProject() throws Exception {
        String log = w.workspace("acme-core");
        // The java plugin must be released before acme-core can be set up with it.
        assertTrue(log, log.indexOf("build release    module    project/acme-java") < log.indexOf("eclipse setup    module    project/acme-core"));
        String project = IOUtil.fileToString(w.file("acme-core/.project"));
        assertTrue(project, project.contains("<name>acme-core</name>") && project.contains("<nature>java.nature</nature>")
                && project.contains("<name>java.builder</name>"));
        // The jre tag 17 reaches the builder through getJavaVersion and ends up in jdt.prefs.
        assertEquals("eclipse.preferences.version=1\nsource=17\n", IOUtil.fileToString(w.file("acme-core/.settings/jdt.prefs")));
        // acme-base lives in the workspace, so it counts as one workspace dependency and no
        // released one.
        assertEquals("workspace=1 released=0", IOUtil.fileToString(w.file("acme-core/.classpath")));
        // The upper builder's output for main and test sources lands under gen, in upper case.
        assertEquals("A", IOUtil.fileToString(w.file("acme-core/gen/main/upper/a.txt")));
        assertEquals("T", IOUtil.fileToString(w.file("acme-core/gen/test/upper/t.txt")));

        // Unsetup removes .project, .classpath and the gen folder.
        w.workspace("acme-core", "task=eclipse_unsetup");
        assertFalse(w.file("acme-core/.project").exists());
        assertFalse(w.file("acme-core/.classpath").exists());
        assertFalse(w.file("acme-core/gen").exists());
    }

    @Test
    public void aChangedConfigurationMakesTheSetupDirty() throws Exception {
        // A run with confs=pro records the set as a JSON array in .configuration.
        w.workspace("acme-core", "confs=pro");
        assertEquals("[\"pro\"]", IOUtil.fileToString(w.file("acme-core/.configuration")));

        // The next run without confs finds the recorded set changed and queues setup as dirty. It
        // removes .configuration and keeps .project.
        String log = w.workspace("acme-core");
        assertTrue(log, log.contains("queued dirty   eclipse setup    module    project/acme-core-working"));
        assertFalse(w.file("acme-core/.configuration").exists());
        assertTrue(w.file("acme-core/.project").exists());

        log = w.workspace("acme-core");
        assertTrue(log, log.contains("queued todo    eclipse setup    module    project/acme-core-working"));
    }
}
