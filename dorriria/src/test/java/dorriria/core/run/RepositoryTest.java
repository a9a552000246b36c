/*
 * Checks repository handling end to end through a TestWorkspace rule. Each step writes modules as
 * files, runs the workspace with task=build_release, and asserts on the returned log and on the
 * files left under _dorriria. One test serves a local folder over HTTP and declares it as a
 * repository. The other runs only where svn is installed: it commits modules to a Subversion
 * repository and checks that the repo.svn plugin is installed once and that checkouts build. The
 * app helper rewrites acme-app's module.xml on every call, so each step sees only the repositories
 * and dependency passed to it.
 */
package dorriria.core.run;

import dorriria.TestWorkspace;

import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepositoryTest {

    /**
     * JUnit 4 creates a new test class instance for each test method, so every test gets its own
     * TestWorkspace from this initializer.
     */
    @Rule
    public TestWorkspace w = new TestWorkspace();

    /**
     * Builds acme-app with the local "upper" builder. It then writes meta/module.xml after
     * w.module, so the repositories and dependencies given here replace whatever that path held
     * before.
     */
    private void app(String repositories, String dependency) throws Exception {
        w.module("acme-app", "", "<builder source=\"local\" name=\"upper\"/>");
        w.write("acme-app/meta/module.xml", "<dorriria-module dorriria-version=\"0.8\"><repositories>" + repositories
                + "</repositories><dependencies>" + dependency + "</dependencies></dorriria-module>");
    }

    @Test
    public void fetchesADependencyFromAnHttpReleaseRepository() throws Exception {
        // The shelf folder is served as is. The dependency in the second step resolves to
        // acme-lib/1.0 under the served URL, so this tree must already hold release output.
        w.module("shelf/acme-lib/1.0", "", "");
        w.write("shelf/acme-lib/1.0/release/_default/main/res/lib.txt", "lib");
        String url = w.serve(w.file("shelf"));
        // Points repo.url-public at the same served URL, so the first step also reaches this
        // folder through the public repository setting.
        w.write("_dorriria/settings/properties.json", "{\"repo.url-public\": \"" + url + "\"}");
        w.upperPlugin();
        String shelfXml = "<repository name=\"shelf\" type=\"http\" url=\"" + url + "\"/>";

        // First step: a dorriria-source dependency with org acme is reported as a problem rather
        // than fetched.
        app("", "<dependency source=\"dorriria\" org=\"acme\" name=\"lib\" tag=\"1.0\"/>");
        String log = w.workspace("acme-app", "task=build_release");
        assertTrue(log, log.contains("!!! PROBLEM") && log.contains("org must be 'dorriria', got 'acme'"));

        // Second step: a dependency on the named http repository has no org, yet it ends up as
        // acme-lib under _dorriria/library/release.
        app(shelfXml, "<dependency source=\"shelf\" name=\"lib\" tag=\"1.0\"/>");
        log = w.workspace("acme-app", "task=build_release");
        File lib = w.file("_dorriria/library/release/acme-lib/1.0");
        assertTrue(log, new File(lib, "release/_default/main/res/lib.txt").isFile());
        // The fetch is queued as its own task and must appear in the log before acme-app's release
        // build starts.
        assertTrue(log, log.indexOf("queued todo    fetch artifacts  module    release/acme-lib-1.0") >= 0);
        assertTrue(log, log.indexOf("fetch artifacts") < log.indexOf("build release    module    project/acme-app"));
        // The build reads resources from the fetched library copy; the path is compared in
        // canonical form, as the log prints it.
        assertTrue(log, log.contains("res inputs: [" + new File(lib, "release/_default/main/res").getCanonicalPath() + "]"));

        // Third step: tag 2.0 does not exist on the shelf, so the problem message names the meta
        // folder URL for that tag.
        app(shelfXml, "<dependency source=\"shelf\" name=\"lib\" tag=\"2.0\"/>");
        log = w.workspace("acme-app", "task=build_release");
        assertTrue(log, log.contains("!!! PROBLEM") && log.contains(url + "acme-lib/2.0/meta/"));
    }

    @Test
    public void installsTheSubversionPluginAndBuildsCheckouts() throws Exception {
        // Assume skips the test instead of failing it when svn is missing.
        Assume.assumeTrue("svn is not installed", TestWorkspace.hasSvn());
        w.servePublicRepository();
        String url = w.svnRepository();
        w.module("acme-base", "", "");
        w.write("acme-base/src/main/res/base.txt", "base");
        w.commit(url, "acme-base", false);
        w.module("acme-core", "<dependency source=\"local\" name=\"base\"/>", "");
        w.commit(url, "acme-core", true);

        String log = w.workspace("acme-core", "task=build_release");
        // The first run must both select repo.svn and install it; the next two asserts check where
        // the plugin jar and the plugin marker land.
        assertTrue(log, log.contains("*using 'repo.svn'") && log.contains("Installing dorriria-repo.svn"));
        assertTrue(w.file("_dorriria/library/release/dorriria-repo.svn/0.7-2/release/_default/main/java_classes.jar").isFile());
        assertTrue(w.file("_dorriria/system/plugins/repo.svn").isFile());
        assertTrue(log, log.indexOf("fetch source     module    project/acme-base-rev_3") < log.indexOf("build release    module    project/acme-base-rev_3"));
        assertTrue(w.file("_dorriria/library/project/acme-base/trunk/3/release/_default/main/res/base.txt").isFile());
        assertTrue(w.file("_dorriria/library/workspace.revisions").isFile());
        assertTrue(w.file("acme-core/release/_default").isDirectory());
        // The svn:ignore property on acme-core must hold exactly the lines build and release,
        // separated by whitespace.
        assertTrue(w.exec("svn", "propget", "svn:ignore", "acme-core").matches("(?s)build\\s+release\\s*"));

        // Second run: the plugin is still used, but nothing is installed again.
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("*using 'repo.svn'"));
        assertFalse(log, log.contains("Installing"));

        // Declares the svn repository as "up" and takes base from it instead of from the local
        // module.
        w.write("acme-core/meta/module.xml", "<dorriria-module dorriria-version=\"0.8\"><repositories><repository name=\"up\" type=\"svn\" url=\""
                + url + "\"/></repositories><dependencies><dependency source=\"up\" name=\"base\"/></dependencies></dorriria-module>");
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("build release    module    project/acme-base-rev_3"));
        // A separate checkout commits a change to trunk/acme-base. The next run must still log the
        // rev_3 release build as done.
        w.exec("svn", "checkout", "-q", url + "/trunk/acme-base", "base");
        w.write("base/src/main/res/base.txt", "base 2");
        w.exec("svn", "commit", "-q", "-m", "change", "base");
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("queued done    build release    module    project/acme-base-rev_3"));
    }
}
