package dorriria.core.run;

import dorriria.TestWorkspace;
import dorriria.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * End-to-end builds of modules and products, checked through the build log and the files left in
 * the workspace.
 */
public class WorkspaceBuildTest {

    @Rule
    public TestWorkspace w = new TestWorkspace();

    @Test
    public void buildsSkipsRebuildsAndCleansAPlainModule() throws Exception {
        w.module("acme-core", "", "");
        w.write("acme-core/src/main/res/a.txt", "a");
        w.write("acme-core/src/main/res/sub/b.txt", "b");

        String log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("Resolve And Configure") && log.contains("Plan Task List") && log.contains("Execute Plan"));
        assertTrue(log, log.contains("queued todo    build release    module    project/acme-core-working"));
        assertTrue(log, log.contains("- executing build release"));
        assertEquals("b", IOUtil.fileToString(w.file("acme-core/release/_default/main/res/sub/b.txt")));
        assertTrue(w.file("acme-core/release/_default/main/res/a.txt").isFile());
        assertTrue(w.file("acme-core/release/module.xml").isFile());

        // Nothing changed, so the task is queued done and skipped.
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("queued done") && log.contains("- skipping  build release"));

        // Dated 5 seconds ahead, so the source is newer than the last build's outputs even where
        // file times are coarse.
        w.file("acme-core/src/main/res/a.txt").setLastModified(System.currentTimeMillis() + 5000);
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("queued dirty") && log.contains("- executing build release"));

        // Dated a minute back, the module is up to date again, so "executing" here comes only from
        // noSkipping.
        w.file("acme-core/src/main/res/a.txt").setLastModified(System.currentTimeMillis() - 60000);
        log = w.workspace("acme-core", "task=build_release", "noSkipping");
        assertTrue(log, log.contains("queued done") && log.contains("- executing build release"));

        // build_clean has to remove both the build and the release folder.
        w.workspace("acme-core", "task=build_clean");
        assertFalse(w.file("acme-core/build").exists());
        assertFalse(w.file("acme-core/release").exists());
    }

    @Test
    public void aFolderWithoutMetaEndsInAProblem() throws Exception {
        w.file("acme-none").mkdirs();
        String log = w.workspace("acme-none", "task=build_release");
        // The problem names the canonical path of the folder.
        assertTrue(log, log.contains("!!! PROBLEM") && log.contains("Not an dorriria directory: " + w.file("acme-none").getCanonicalPath()));

        w.module("acme-half", "", "");
        // module.xml alone is not enough: without module-build.xml the build also ends in a
        // problem.
        w.file("acme-half/meta/module-build.xml").delete();
        log = w.workspace("acme-half", "task=build_release");
        assertTrue(log, log.contains("!!! PROBLEM") && log.contains("Expected file: "));
    }

    @Test
    public void unresolvableSourcesEndInAProblem() throws Exception {
        // A builder from "system" cannot be fetched from any repository; this must be reported as
        // a configuration problem.
        w.module("acme-core", "", "<builder source=\"system\" name=\"jre\"/>");
        String log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("[Conf Problem] Source 'system' cannot be resolved from a repository: module    system/acme-jre-rev_head"));

        // A repository whose ref names a repository that was never declared.
        w.write("acme-core/meta/module.xml", "<dorriria-module dorriria-version=\"0.8\"><repositories><repository name=\"shelf\" ref=\"nowhere\"/>"
                + "</repositories><dependencies/></dorriria-module>");
        log = w.workspace("acme-core", "task=build_release");
        assertTrue(log, log.contains("[Conf Problem] Repository 'shelf' refers to unknown repository 'nowhere'"));
    }

    @Test
    public void buildsWithABuilderPluginAndDependencies() throws Exception {
        w.upperPlugin();
        w.module("acme-base", "", "");
        w.write("acme-base/src/main/res/base.txt", "base");
        w.module("acme-lib", "", "");
        w.write("acme-lib/src/main/res/lib.txt", "lib");
        // base is a plain dependency and lib a subsumed one; "edition" applies only in the pro
        // configuration.
        w.module("acme-core",
                "<dependency source=\"local\" name=\"base\"/><dependency source=\"local\" name=\"lib\" subsumed=\"true\"/>"
                        + "<checked-in type=\"java_classes.jar\" name=\"extra.jar\"/>",
                "<builder source=\"local\" name=\"upper\"><property key=\"mode\" value=\"loud\"/>"
                        + "<property key=\"edition\" value=\"full\" conf=\"pro\"/></builder>");
        // The checked-in file must exist; empty content is enough here.
        w.write("acme-core/checkedin/extra.jar", "");
        w.write("acme-core/src/main/text/hello.txt", "hello");

        String log = w.workspace("acme-core", "task=build_release");
        int upper = log.indexOf("- executing build release    module    project/acme-upper");
        int base = log.indexOf("- executing build release    module    project/acme-base");
        int core = log.indexOf("- executing build release    module    project/acme-core");
        // The builder plugin is built first, then the dependencies, then the module itself.
        assertTrue(log, upper >= 0 && upper < base && base < core);
        // Without confs=pro the conf-bound property must not reach the builder.
        assertTrue(log, log.contains("    mode: loud") && !log.contains("edition"));
        // Cut to one line so that paths printed elsewhere in the log cannot satisfy the check.
        String inputs = log.substring(log.indexOf("res inputs: "));
        inputs = inputs.substring(0, inputs.indexOf('\n'));
        assertTrue(inputs, inputs.contains(w.file("acme-base/release/_default/main/res").getCanonicalPath())
                && inputs.contains(w.file("acme-lib/release/_default/main/res").getCanonicalPath()));
        File release = w.file("acme-core/release/_default/main");
        assertEquals("HELLO", IOUtil.fileToString(new File(release, "upper/hello.txt")));
        // Resources of the subsumed lib are copied into core's release.
        assertTrue(new File(release, "res/lib.txt").isFile());
        // The upper builder consumes the text sources; they are not released as they are.
        assertFalse(new File(release, "text").exists());

        log = w.workspace("acme-core", "task=build_release", "confs=pro");
        assertTrue(log, log.contains("    edition: full"));
        // With confs=pro the release goes under pro instead of _default.
        assertTrue(w.file("acme-core/release/pro/main/upper/hello.txt").isFile());
    }

    @Test
    public void assemblesAProductWithAnAssemblerPlugin() throws Exception {
        w.plugin("acme-zipper", "<declare-assembler class=\"acme.Zipper\"/>", "acme.Zipper", TestWorkspace.ZIPPER);
        w.module("acme-core", "", "");
        w.write("acme-core/src/main/res/a.txt", "a");
        w.write("acme-core/src/main/res/b.txt", "b");
        w.module("acme-extra", "", "");
        w.write("acme-extra/src/main/res/x.txt", "x");
        w.write("acme-shop/meta/product.xml", "<dorriria-product dorriria-version=\"0.8\"><configurations><configuration name=\"pro\"/></configurations>"
                + "<artifact name=\"shop\" suffix=\".zip\"/></dorriria-product>");
        // extra is selected only inside the pro condition, so only the pro zip may contain x.txt.
        w.write("acme-shop/meta/product-assembly.xml", "<dorriria-product-assembly dorriria-version=\"0.8\"><target name=\"shop\">"
                + "<assembler source=\"local\" name=\"zipper\"><property key=\"level\" value=\"9\"/><input name=\"files\">"
                + "<module-selection artifact=\"res\"><include source=\"local\" name=\"core\"/></module-selection>"
                + "<if cond=\"pro\"><then><module-selection artifact=\"res\"><include source=\"local\" name=\"extra\"/></module-selection></then></if>"
                + "</input></assembler></target></dorriria-product-assembly>");

        String log = w.workspace("acme-shop", "task=build_release");
        assertTrue(log, log.contains("Assembler/acme-zipper-working") && log.contains("    level: 9"));
        // Names follow <artifact>[-<conf>]-working<suffix>: shop-working.zip, and
        // shop-pro-working.zip with confs=pro.
        assertEquals(List.of("res/a.txt", "res/b.txt"), entries(w.file("acme-shop/release/shop-working.zip")));

        w.workspace("acme-shop", "task=build_release", "confs=pro");
        assertEquals(List.of("res/a.txt", "res/b.txt", "res/x.txt"), entries(w.file("acme-shop/release/shop-pro-working.zip")));
    }

    @Test
    public void aSingleFileProductIsSkippedUntilItsModuleChanges() throws Exception {
        w.module("acme-docs", "", "");
        // The module's book.txt artifact comes from this .group folder; the product copies it out
        // as its single file.
        w.write("acme-docs/src/main/book.txt.group/book.txt", "one");
        w.write("acme-manual/meta/product.xml", "<dorriria-product dorriria-version=\"0.8\"><artifact name=\"manual\" suffix=\".txt\"/></dorriria-product>");
        w.write("acme-manual/meta/product-assembly.xml", "<dorriria-product-assembly dorriria-version=\"0.8\"><target name=\"manual\">"
                + "<module-selection artifact=\"book.txt\"><include source=\"local\" name=\"docs\"/></module-selection></target></dorriria-product-assembly>");

        w.workspace("acme-manual", "task=build_release");
        assertEquals("one", IOUtil.fileToString(w.file("acme-manual/release/manual-working.txt")));
        String log = w.workspace("acme-manual", "task=build_release");
        assertTrue(log, log.contains("- skipping  build release    product   project/acme-manual-working"));

        // Dated ahead so the change is newer than the product's previous output.
        w.write("acme-docs/src/main/book.txt.group/book.txt", "two").setLastModified(System.currentTimeMillis() + 5000);
        log = w.workspace("acme-manual", "task=build_release");
        assertTrue(log, log.contains("- executing build release    product   project/acme-manual-working"));
        assertEquals("two", IOUtil.fileToString(w.file("acme-manual/release/manual-working.txt")));
    }

    /**
     * Sorted so that the assertions do not depend on the order of entries in the zip.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> r = new ArrayList<String>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> r.add(e.getName()));
        }
        Collections.sort(r);
        return r;
    }
}
