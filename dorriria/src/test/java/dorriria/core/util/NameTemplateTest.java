/*
 * Tests NameTemplate, in which {prefix|var} emits its prefix only together with a non-empty value.
 * Braces and pipes outside a variable stay literal, and an unterminated variable fails with
 * DorriRiaException. The apply helper passes Map::get as the lookup, so a key missing from the map
 * yields null.
 */
package dorriria.core.util;

import dorriria.base.DorriRiaException;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NameTemplateTest {

    private static String apply(String template, Map<String, String> values) throws DorriRiaException {
        return NameTemplate.parse(template).apply(values::get);
    }

    @Test
    public void prefixesAppearOnlyWithTheirValues() throws Exception {
        assertEquals("/java/a/b/One.java", apply("/java{/|package}/{name}.java", Map.of("package", "a/b", "name", "One")));
        // An empty package drops the "/" prefix along with it.
        assertEquals("/java/One.java", apply("/java{/|package}/{name}.java", Map.of("package", "", "name", "One")));
        // confs is absent, so the lookup gives null and the whole {-|confs} segment vanishes.
        assertEquals("shop.zip", apply("shop{-|confs}.zip", Map.of()));
        assertEquals("a}b|c", apply("a}b|c", Map.of()));
        assertEquals("", apply("", Map.of()));
    }

    @Test
    public void variablesCanBeRemovedAndAppended() throws Exception {
        NameTemplate t = NameTemplate.parse("x{-|v}{-|v}");
        assertTrue(t.hasVar("v"));
        // One removeVar call drops both {-|v} segments. Then appendVar and appendText build "x" +
        // ".1" + "!".
        t.removeVar("v");
        assertFalse(t.hasVar("v"));
        t.appendVar(".", "w");
        t.appendText("!");
        assertEquals("x.1!", t.apply(Map.of("w", "1")::get));
    }

    @Test
    public void anUnterminatedVariableIsAProblem() {
        // Both a bare variable and a prefixed one lack the closing brace.
        for (String s : new String[] { "a{b", "a{-|b" }) {
            try {
                NameTemplate.parse(s);
                fail(s);
            } catch (DorriRiaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unterminated variable"));
            }
        }
    }
}
