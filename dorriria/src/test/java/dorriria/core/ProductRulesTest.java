/*
 * Checks how a product's assembly targets are walked and how its release file names are formed.
 * product() writes both meta files of acme-shop and resolves them into a Product, so each call
 * replaces the previous product. visit() runs an AssemblyVisitor over one target under a
 * configuration set and records each visited node as "kind path" in visiting order.
 */
package dorriria.core;

import dorriria.TestWorkspace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.xml.PrdXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProductRulesTest {

    @Rule
    public TestWorkspace w = new TestWorkspace();

    private Product product(String artifacts, String targets) throws Exception {
        w.write("acme-shop/meta/product.xml", "<dorriria-product dorriria-version=\"0.8\">" + artifacts + "</dorriria-product>");
        w.write("acme-shop/meta/product-assembly.xml", "<dorriria-product-assembly dorriria-version=\"0.8\">" + targets + "</dorriria-product-assembly>");
        DorriRia.Options options = w.options(new DorriRia.Options());
        DorriRia dorriria = new DorriRia(getClass().getClassLoader(), options);
        return (Product) dorriria.resolveWorkspaceElement(EKey.newWorkingKey(null, w.file("acme-shop")));
    }

    /**
     * One res selection of the local core module, reused as a leaf wherever the assembly needs a
     * selection.
     */
    private static final String SELECTION = "<module-selection artifact=\"res\"><include source=\"local\" name=\"core\"/></module-selection>";

    private static List<String> visit(Product p, String confs, String target) throws DorriRiaException {
        final List<String> r = new ArrayList<String>();
        // Every hook returns null because only the recorded order and paths are checked, not the
        // visitor's results.
        p.getProjectHelper().new AssemblyVisitor<String>(DorriRiaUtil.parseConfSet(confs)) {
            String visitProduct(String path, PrdXml.Product component) {
                r.add("product " + path);
                return null;
            }

            String visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) {
                r.add("selection " + path);
                return null;
            }

            String visitAssembler(String path, PrdXml.Assembler assembler, Map<String, String> inputs) {
                // The input map's key set shows which named inputs reached the assembler.
                r.add("assembler " + path + " " + inputs.keySet());
                return null;
            }
        }.go(target);
        return r;
    }

    @Test
    public void theAssemblyIsWalkedByPathAndCondition() throws Exception {
        // Target t has six children indexed 0 to 5: a ref to u, a zip assembler, a product
        // conditional on pro, a plain selection, an if with a then branch, and an if with only an
        // else branch. bad refers to a missing target, and twice holds two unnamed inputs.
        Product p = product("<artifact name=\"shop\"/>", "<target name=\"t\"><ref name=\"u\"/>"
                + "<assembler source=\"local\" name=\"zip\"><input name=\"a\">" + SELECTION + "</input><input name=\"b\">" + SELECTION + SELECTION + "</input></assembler>"
                + "<product source=\"local\" name=\"other\" conf=\"pro\"/>" + SELECTION
                + "<if cond=\"pro\"><then>" + SELECTION + "</then></if>"
                + "<if cond=\"pro\"><then/><else>" + SELECTION + "</else></if></target>"
                + "<target name=\"u\">" + SELECTION + "</target>"
                + "<target name=\"bad\"><ref name=\"none\"/></target>"
                + "<target name=\"twice\"><assembler source=\"local\" name=\"zip\"><input/><input/></assembler></target>");
        // Without confs, the ref walks target u under its own name, and the selections inside
        // inputs get paths like t_1-a and t_1-b_0 before the assembler t_1 itself is visited. The
        // product t_2 and the then branch t_4 are skipped, while the else branch t_5 is taken.
        assertEquals(List.of("selection u", "selection t_1-a", "selection t_1-b_0", "selection t_1-b_1", "assembler t_1 [a, b]",
                "selection t_3", "selection t_5"), visit(p, "", "t"));
        // With pro set, the product t_2 and the then branch t_4 are visited and the else branch
        // t_5 is not.
        assertEquals(List.of("selection u", "selection t_1-a", "selection t_1-b_0", "selection t_1-b_1", "assembler t_1 [a, b]",
                "product t_2", "selection t_3", "selection t_4"), visit(p, "pro", "t"));
        // Each pair holds a target name and the text its DorriRiaException must contain. Two
        // unnamed inputs both count as "anonymous" and so clash.
        for (String[] bad : new String[][] { { "bad", "Bad reference, no <target> for ref: none" },
                { "twice", "Multiple inputs must have distinct names: anonymous" } }) {
            try {
                visit(p, "", bad[0]);
                fail(bad[0]);
            } catch (DorriRiaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[1]));
            }
        }
    }

    @Test
    public void releaseFilesAreNamedAfterTheArtifact() throws Exception {
        // shop has a suffix, raw a prefix, and doc a full pattern.
        Product p = product("<artifact name=\"shop\" suffix=\".zip\"/><artifact name=\"raw\" prefix=\"r\"/>"
                + "<artifact name=\"doc\" pattern=\"manual{_|version}.pdf\"/>", "");
        // A null artifact name yields the shop name here. The working copy's version prints as
        // "working".
        assertEquals("shop-working.zip", p.expectArtifactName(null, ConfSet.EMPTY));
        // The confs "b,a" are sorted and joined into the name: shop-a-b-working.zip.
        assertEquals("shop-a-b-working.zip", p.expectArtifactName("shop", DorriRiaUtil.parseConfSet("b,a")));
        assertEquals("r-working", p.expectArtifactName("raw", ConfSet.EMPTY));
        // The pattern's "{_|version}" expands to "_working", and the conf a does not appear in the
        // result.
        assertEquals("manual_working.pdf", p.expectArtifactName("doc", DorriRiaUtil.parseConfSet("a")));
        // An unknown artifact name raises an Error, not a DorriRiaException.
        try {
            p.expectArtifactName("none", ConfSet.EMPTY);
            fail();
        } catch (Error e) {
            assertEquals("No such artifact: none", e.getMessage());
        }
        try {
            // A product.xml with no artifact fails already when the product is resolved.
            product("", "");
            fail();
        } catch (DorriRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Expected at least one <artifact/>"));
        }
    }
}
