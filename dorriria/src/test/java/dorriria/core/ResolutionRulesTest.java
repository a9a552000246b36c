/*
 * Checks how element keys are built from dependency selects and how a repository context picks an
 * element's nature. The first case resolves acme-core, gives its context the enclosing DorriRia
 * context as parent and adds a repository named shelf, then compares printed keys. The second
 * calls determineNature with a source repository, an HTTP repository, no repository, and then with
 * release and project folders present.
 */
package dorriria.core;

import dorriria.TestWorkspace;
import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.EKey;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.xml.CmnXml;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResolutionRulesTest {

    @Rule
    public TestWorkspace w = new TestWorkspace();

    /**
     * A null argument leaves that field of the select unset.
     */
    private static CmnXml.SelectWithSource select(String source, String org, String name, String tag) {
        CmnXml.SelectWithSource s = new CmnXml.SelectWithSource();
        s.source = source;
        s.org = org;
        s.name = name;
        s.tag = tag;
        return s;
    }

    @Test
    public void elementKeysTakeTheirDefaultsFromTheElementAndTheRepository() throws Exception {
        w.module("acme-core", "", "");
        DorriRia.Options options = w.options(new DorriRia.Options());
        DorriRiaContext context = new DorriRia(getClass().getClassLoader(), options)
                .resolveWorkspaceElement(EKey.newWorkingKey(null, w.file("acme-core"))).context;
        // The parent context is added before any key is built below.
        context.addParents(((Module) context.element).dorriria.context);
        // shelf refers to public and supplies org "other" and tag "2.0" as defaults.
        CmnXml.Repository shelf = new CmnXml.Repository();
        shelf.name = "shelf";
        shelf.ref = "public";
        shelf.org = "other";
        shelf.tag = "2.0";
        context.addRepository(shelf);

        ElementType m = ElementType.module;
        // A local select takes org acme from the element and the project area, and without a tag
        // its version is rev_head. A given tag such as 1.0 replaces that version.
        assertEquals("module    project/acme-base-rev_head", "" + context.newElementKey(m, select("local", null, "base", null)));
        assertEquals("module    project/acme-base-1.0", "" + context.newElementKey(m, select("local", null, "base", "1.0")));
        // Through shelf the key lands in release with the repository's org and tag. An explicit
        // org such as "mine" wins over the repository default.
        assertEquals("module    release/other-lib-2.0", "" + context.newElementKey(m, select("shelf", null, "lib", null)));
        assertEquals("product   release/mine-lib-2.0", "" + context.newElementKey(ElementType.product, select("shelf", "mine", "lib", null)));
        // A select on public or system keeps org acme and rev_head, but uses the release or system
        // area.
        assertEquals("module    release/acme-lib-rev_head", "" + context.newElementKey(m, select("public", null, "lib", null)));
        assertEquals("module    system/acme-jre-rev_head", "" + context.newElementKey(m, select("system", null, "jre", null)));
        // The three bad selects lack a source, lack a name, or name an unknown source. "(?s)" lets
        // the pattern match messages that span lines.
        for (CmnXml.SelectWithSource bad : new CmnXml.SelectWithSource[] { select(null, null, "lib", null), select("local", null, null, null),
                select("nowhere", null, "lib", null) }) {
            try {
                context.newElementKey(m, bad);
                fail();
            } catch (DorriRiaException e) {
                assertTrue(e.getMessage(), e.getMessage().matches("(?s).*('source' not set|'name' not set|Bad source).*"));
            }
        }
    }

    @Test
    public void theNatureComesFromTheRepositoryOrTheLayout() throws Exception {
        EKey key = EKey.newTagged(ElementType.module, "release", "acme", "lib", "1.0");
        File dir = w.root;
        // A minimal source repository; none of its methods are expected to do real work here.
        AbstractSourceRepository source = new AbstractSourceRepository() {
            public String getUri() { return "src"; }
            public String getUniverse() { return "dorriria"; }
            public void fetchMeta(File d, IElementKey k) {}
            public String getHeadRevision() { return "1"; }
            public void fetchProject(File d, IElementKey k) {}
        };
        // A source repository gives source nature and an HTTP repository gives binary. With no
        // repository and no layout folders, the call fails.
        assertEquals(ElementNature.source, new RepositoryContext(source).determineNature(key, dir));
        assertEquals(ElementNature.binary, new RepositoryContext(new HttpRepositoryProvider().getRepository("http://h/")).determineNature(key, dir));
        try {
            new RepositoryContext(null).determineNature(key, dir);
            fail();
        } catch (DorriRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot determine element nature"));
        }
        new File(dir, "release").mkdir();
        assertEquals(ElementNature.binary, new RepositoryContext(null).determineNature(key, dir));
        new File(dir, "project").mkdir();
        // Once both release and project exist, project wins and the nature is source.
        assertEquals(ElementNature.source, new RepositoryContext(null).determineNature(key, dir));
    }
}
