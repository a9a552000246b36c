/*
 * Checks the configuration language parser on its three inputs: expressions over configuration
 * names, configuration sets, and mappings from expressions to sets. Helpers parse a set, or parse
 * an expression and evaluate it against a set. rejects checks that each kind of bad input fails
 * with a given message.
 */
package dorriria.core.conf;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ParserTest {

    private static ConfSet set(String s) throws ConfExprException {
        return Parser.parseConfSet(s);
    }

    private static boolean holds(String expr, String confs) throws ConfExprException {
        return Parser.parseConfExpr(expr).evaluate(set(confs));
    }

    @Test
    public void expressionsBindNotThenOrThenAnd() throws Exception {
        // The printed trees show the binding order: "!" binds tightest, then "|", then ","; and
        // "|" groups to the right.
        assertEquals("((a|b),c)", Parser.parseConfExpr("a|b,c").toString());
        assertEquals("(!a,b)", Parser.parseConfExpr("!a,b").toString());
        assertEquals("(a|(b|c))", Parser.parseConfExpr("a|b|c").toString());
        // "," means both sides must hold: "a|b,c" fails on {a} because c is missing.
        assertTrue(holds("a|b,c", "b,c"));
        assertFalse(holds("a|b,c", "a"));
        assertTrue(holds("!(a,b)", "a"));
        // A null expression and "[any]" hold even on an empty set, and surrounding whitespace is
        // ignored.
        assertTrue(holds(null, ""));
        assertTrue(holds("[any]", ""));
        assertTrue(holds("  x\n", "x"));
    }

    @Test
    public void setsAreSortedAndNamedAfterTheirMembers() throws Exception {
        ConfSet s = set("b, a");
        // Members are sorted, so "b, a" prints as "a,b" and becomes the directory name "a-b". An
        // empty set maps to "_default".
        assertEquals("a,b", s.toString());
        assertEquals("a-b", s.asDirectoryName());
        assertEquals("_default", set("").asDirectoryName());
        assertTrue(set(null).isEmpty());
        assertEquals(s, ConfSet.fromJson(s.asJson()));
    }

    @Test
    public void mappingsUniteTheTargetsOfTheItemsThatHold() throws Exception {
        ConfMapping m = Parser.parseConfMapping("pro->x,y; !pro->z; pro|test->t");
        // Items are separated by ";", and the targets of every item that holds are united and
        // sorted. With {pro}, x,y and t give "t,x,y"; with {}, only "!pro" holds, giving "z".
        assertEquals("t,x,y", m.evaluate(set("pro")).toString());
        assertEquals("z", m.evaluate(set("")).toString());
        // An empty left side holds for any set.
        assertEquals("a,b", Parser.parseConfMapping("->a,b").evaluate(set("q")).toString());
    }

    private static void rejects(String kind, String source, String message) {
        try {
            // "expr" and "set" pick those parsers; any other kind parses a mapping.
            switch (kind) {
                case "expr": Parser.parseConfExpr(source); break;
                case "set": Parser.parseConfSet(source); break;
                default: Parser.parseConfMapping(source);
            }
            fail(source);
        } catch (ConfExprException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void reportsLexingAndParsingErrors() {
        // Lexing errors carry a "[lexing error]" prefix and parsing errors a "[parsing error]"
        // prefix. A set accepts names joined by "," only, so "|" is rejected.
        rejects("expr", "a-b", "[lexing error] -b is not a valid token");
        rejects("expr", "a%", "[lexing error] illegal character: '%'");
        rejects("expr", "[all]", "Invalid special '[all]'");
        rejects("expr", "[any", "Expected closing ']'");
        rejects("expr", "(a,b", "[parsing error]Expected RP, got END");
        rejects("expr", "a b", "Expected END, got NAME");
        rejects("set", "a,", "Expected NAME, got END");
        rejects("set", "a|b", "Expected END, got OR");
        rejects("map", ")", "Empty expression not allowed");
        rejects("map", "a->b c->d", "Expected END, got NAME");
    }
}
