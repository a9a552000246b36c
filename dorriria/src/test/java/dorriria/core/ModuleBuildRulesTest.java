/*
 * Checks dependency gathering and build dirtiness for acme-core, resolved inside a temporary
 * workspace. setUp writes a properties file and a small graph of modules with released res
 * folders. core() resolves and configures acme-core the way the workspace runner does. Each case
 * then queries its main-scope dependencies or a fresh build project. gather reduces every gathered
 * file to its top-level workspace entry, so the assertions compare module names rather than full
 * paths.
 */
package dorriria.core;

import dorriria.TestWorkspace;
import dorriria.api.common.Scope;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.core.run.WorkspaceRunner;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModuleBuildRulesTest {

    @Rule
    public TestWorkspace w = new TestWorkspace();

    @Before
    public void setUp() throws Exception {
        // write returns the written file, and its path becomes the value of the java.jdk.tools
        // property. The system dependency of acme-core names that property.
        w.write("_dorriria/settings/properties.json", "{\"java.jdk.tools\": \"" + w.write("tools.jar", "") + "\"}");
        for (String m : new String[] { "deep", "deep2", "lib" }) {
            released(m, "");
        }
        // base pulls in deep transitively, and mid pulls in deep2. The exclude on mid below
        // removes deep2 again.
        released("base", "<dependency source=\"local\" name=\"deep\"/>");
        released("mid", "<dependency source=\"local\" name=\"deep2\"/>");
        // acme-core declares three local dependencies: base, lib marked subsumed, and mid with
        // deep2 excluded. It also declares a checked-in jar and the tools jar from the system
        // property.
        w.module("acme-core", "<dependency source=\"local\" name=\"base\"/><dependency source=\"local\" name=\"lib\" subsumed=\"true\"/>"
                + "<dependency source=\"local\" name=\"mid\"><exclude name=\"deep2\"/></dependency>"
                + "<checked-in type=\"java_classes.jar\" name=\"extra.jar\"/><system name=\"java.jdk.tools\"/>", "");
        // The checked-in jar must exist under acme-core/checkedin for the java_classes.jar
        // gathering to find it.
        w.write("acme-core/checkedin/extra.jar", "");
        w.write("acme-core/src/main/res/a.txt", "a");
    }

    /** A module with a released res folder. */
    private void released(String name, String dependencies) throws Exception {
        w.module("acme-" + name, dependencies, "");
        // File name and content are the module name, so each gathered res file points back to the
        // module that released it.
        w.write("acme-" + name + "/release/_default/main/res/" + name + ".txt", name);
    }

    /** acme-core, resolved and configured for a build as the workspace runner does it. */
    private ModuleC core() throws Exception {
        WorkspaceRunner.Options options = w.options(new WorkspaceRunner.Options());
        WorkspaceRunner runner = new WorkspaceRunner(getClass().getClassLoader(), options);
        Element core = runner.dorriria.resolveWorkspaceElement(EKey.newWorkingKey(null, w.file("acme-core")));
        ModuleBuildPlan plan = new ModuleBuildPlan(runner, core.getDefault());
        // Resolution and configuration for the build_release task must run before the plan's
        // single part is taken and cast to ModuleC.
        runner.resolveAndConfigure(plan, new TaskSet(Task.build_release));
        return (ModuleC) plan.expectLoneCPart();
    }

    private Set<String> gather(ModuleDeps deps, boolean build, String type) {
        ModuleDeps.GathererOfFiles gatherer = new ModuleDeps.GathererOfFiles(type);
        // The last argument is the build flag; the assertions below show it decides whether the
        // subsumed lib is gathered.
        deps.startDeepGather(gatherer, false, build);
        Set<String> r = new TreeSet<String>();
        for (File f : gatherer.files) {
            // Example: <ws>/acme-base/release/_default/main/res/base.txt maps to "acme-base".
            // tools.jar lies at the workspace root, so it stays "tools.jar".
            r.add(w.ws.toPath().relativize(f.toPath()).getName(0).toString());
        }
        return r;
    }

    @Test
    public void gathersDependenciesDeeplyWithoutExcludedOnes() throws Exception {
        ModuleDeps deps = core().getDependencies(Scope.MAIN);
        // Without the build flag, lib (subsumed) is left out and deep2 is excluded through mid,
        // while deep is reached through base. With the flag, lib joins the result.
        assertEquals(Set.of("acme-base", "acme-deep", "acme-mid"), gather(deps, false, "res"));
        assertEquals(Set.of("acme-base", "acme-deep", "acme-mid", "acme-lib"), gather(deps, true, "res"));
        // The checked-in extra.jar maps to acme-core, and the system dependency adds tools.jar.
        assertEquals(Set.of("acme-core", "tools.jar"), gather(deps, false, "java_classes.jar"));
        Collection<ModuleRelease> direct = deps.asCollection();
        // asCollection returns two entries although three local dependencies are declared.
        assertEquals(2, direct.size());
    }

    @Test
    public void aBuildIsDirtyWhenUnfinishedOrOlderThanItsInputs() throws Exception {
        // A new build project is read from disk at each step. The steps are: no release folder is
        // clean, and a release folder with no build folder is dirty. A release newer than its
        // build is clean. A source newer than the release is dirty. An .inprogress marker makes it
        // dirty even with timestamps in order.
        assertFalse(core().createBuildProject().isDirty(Scope.MAIN));

        w.file("acme-core/release/_default").mkdirs();
        assertTrue(core().createBuildProject().isDirty(Scope.MAIN));

        w.file("acme-core/build/_default").mkdirs();
        w.file("acme-core/release/_default").setLastModified(System.currentTimeMillis() + 60000);
        assertFalse(core().createBuildProject().isDirty(Scope.MAIN));

        w.file("acme-core/src/main/res/a.txt").setLastModified(System.currentTimeMillis() + 120000);
        assertTrue(core().createBuildProject().isDirty(Scope.MAIN));

        w.file("acme-core/src/main/res/a.txt").setLastModified(System.currentTimeMillis());
        w.write("acme-core/build/_default.inprogress", "");
        assertTrue(core().createBuildProject().isDirty(Scope.MAIN));
    }
}
