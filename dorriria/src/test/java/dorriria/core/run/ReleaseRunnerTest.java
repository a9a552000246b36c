/*
 * Checks the release runner. It releases a product from a Subversion repository to an output
 * directory and a library, and it releases the product's sources. It also layers the selects of an
 * options file over a prototype select and rejects bad options. shopInSubversion builds the shared
 * repository.
 */
package dorriria.core.run;

import dorriria.TestWorkspace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Select;
import dorriria.options.OptionsUtil;
import dorriria.xml.OptXml;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReleaseRunnerTest {

    @Rule
    public TestWorkspace w = new TestWorkspace();

    /**
     * A Subversion repository at revision 4 holding a module, an assembler and a product that zips
     * the module's res folder; the product is checked out.
     */
    private void shopInSubversion() throws Exception {
        // Assume marks the case as skipped, not failed, when svn is missing.
        Assume.assumeTrue("svn is not installed", TestWorkspace.hasSvn());
        w.servePublicRepository();
        String url = w.svnRepository();
        w.module("acme-core", "", "");
        w.write("acme-core/src/main/res/a.txt", "a");
        w.commit(url, "acme-core", false);
        w.plugin("acme-zipper", "<declare-assembler class=\"acme.Zipper\"/>", "acme.Zipper", TestWorkspace.ZIPPER);
        w.commit(url, "acme-zipper", false);
        w.write("acme-shop/meta/product.xml", "<dorriria-product dorriria-version=\"0.8\"><artifact name=\"shop\" suffix=\".zip\"/></dorriria-product>");
        w.write("acme-shop/meta/product-assembly.xml", "<dorriria-product-assembly dorriria-version=\"0.8\"><target name=\"shop\">"
                + "<assembler source=\"local\" name=\"zipper\"><input name=\"files\"><module-selection artifact=\"res\">"
                + "<include source=\"local\" name=\"core\"/></module-selection></input></assembler></target></dorriria-product-assembly>");
        w.commit(url, "acme-shop", true);
    }

    @Test
    public void releasesAProductToADirectoryAndALibrary() throws Exception {
        shopInSubversion();
        File out = new File(w.root, "out");
        File lib = new File(w.root, "lib");
        String log = w.release("org=acme", "name=shop", "output-directory=" + out, "output-library=" + lib);
        // head is resolved to revision 4, the last commit made by shopInSubversion.
        assertTrue(log, log.contains("head -> 4"));
        // The core module's release is stored in the local library under trunk/4 in the default
        // configuration folder.
        assertTrue(w.file("_dorriria/library/project/acme-core/trunk/4/release/_default/main/res/a.txt").isFile());
        // The file name joins the artifact name, the version rev_4 and the ".zip" suffix. The
        // zipper put core's res file at res/a.txt.
        try (ZipFile zip = new ZipFile(new File(out, "shop-rev_4.zip"))) {
            assertTrue(zip.getEntry("res/a.txt") != null);
        }
        // The output library receives both the released zip and the product's meta files.
        assertTrue(new File(lib, "acme-shop/trunk/4/release/shop-rev_4.zip").isFile());
        assertTrue(new File(lib, "acme-shop/trunk/4/meta/product.xml").isFile());
    }

    @Test
    public void releasesTheSourcesOfAProduct() throws Exception {
        shopInSubversion();
        // These seed files must show up under _dorriria/seed in the source zip.
        w.write("_dorriria/seed/version", "0.8");
        w.write("_dorriria/seed/build.xml", "<project/>");
        File out = new File(w.root, "out");
        w.release("org=acme", "name=shop", "source", "output-directory=" + out);
        // Only the zip remains in the output folder; the folder it was packed from is not kept.
        assertFalse(new File(out, "acme-shop-rev_4").exists());
        try (ZipFile zip = new ZipFile(new File(out, "acme-shop-rev_4-source.zip"))) {
            // Sources of each element sit in the zip under library/dorriria/<module>/trunk/4,
            // split into meta and project.
            String lib = "acme-shop-rev_4/_dorriria/library/dorriria/";
            assertTrue(zip.getEntry(lib + "acme-core/trunk/4/meta/module.xml") != null);
            assertTrue(zip.getEntry(lib + "acme-core/trunk/4/project/src/main/res/a.txt") != null);
            assertTrue(zip.getEntry(lib + "acme-shop/trunk/4/project/meta/product-assembly.xml") != null);
            assertTrue(zip.getEntry("acme-shop-rev_4/_dorriria/seed/version") != null);
            assertTrue(zip.getEntry("acme-shop-rev_4/_dorriria/seed/build.xml") != null);
        }
    }

    @Test
    public void layersTheSelectsOfAnOptionsFile() throws Exception {
        // The outer select sets org, source and confs for its nested selects. The inner shop
        // select overrides tag and confs.
        File f = w.write("rel.xml", "<dorriria-release-options><options><option name=\"verbose\" value=\"true\"/></options>"
                + "<repositories><repository name=\"acme\" type=\"svn\" url=\"file:///srv/acme\"/></repositories>"
                + "<select org=\"acme\" source=\"acme\" confs=\"pro\"><select name=\"core\"/><select name=\"shop\" tag=\"1.0\" confs=\"x\"/></select>"
                + "</dorriria-release-options>");
        OptXml.DorriRiaReleaseOptions file = OptXml.deserialize(f);
        assertEquals("true", file.options.get("verbose"));
        assertEquals("file:///srv/acme", file.repositories.get(0).url);

        ReleaseRunner.Options options = w.options(new ReleaseRunner.Options());
        ReleaseRunner runner = new ReleaseRunner(getClass().getClassLoader(), options);
        OptXml.Select prototype = new OptXml.Select();
        prototype.org = "other";
        prototype.revision = "7";
        // addKeys is private and is reached by reflection. It is handed the file's selects and a
        // prototype with org "other" and revision 7.
        Method addKeys = ReleaseRunner.class.getDeclaredMethod("addKeys", List.class, OptXml.Select.class);
        addKeys.setAccessible(true);
        addKeys.invoke(runner, file.selects, prototype);

        List<String> keys = new ArrayList<String>();
        for (Select s : runner.selected) {
            keys.add(s.source + " " + s.key.ekey.fullnameAndVersion() + " " + s.key.subkey.conf);
        }
        // The outer org acme wins over the prototype's "other". core inherits revision 7 and conf
        // pro, while shop's tag 1.0 replaces the revision and its conf x replaces pro.
        assertEquals(List.of("acme acme-core-rev_7 pro", "acme acme-shop-1.0 x"), keys);
    }

    @Test
    public void checksItsOptions() throws Exception {
        String options = OptionsUtil.formatOptions(ReleaseRunner.Options.class);
        // The formatted option list shows both output options as File-valued.
        assertTrue(options, options.contains("output-library=<File>") && options.contains("output-directory=<File>"));
        try {
            // Without any select the release fails with an exception. An unknown name only logs a
            // problem, and a workspace module without a known repository logs a configuration
            // problem.
            w.release();
            fail();
        } catch (DorriRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No element selected"));
        }
        String log = w.release("org=acme", "name=nothing");
        assertTrue(log, log.contains("!!! PROBLEM"));
        w.module("acme-plain", "", "");
        log = w.release("org=acme", "name=plain");
        assertTrue(log, log.contains("[Conf Problem] Cannot guess the repository of 'acme-plain-rev_head'"));
    }
}
