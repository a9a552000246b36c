/*
 * Tests OptionsBuilder, which sets the public fields of an options object from string maps and
 * key=value args. Keys use dashed names, so out-dir sets outDir. Maps merged earlier take priority
 * over later ones, and defaults lose to any merge. OptionsUtil lists the options in @DisplayOrder
 * and formats only the values a filter accepts.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsBuilderTest {

    public enum Color { red, green }

    @DisplayOrder({ "count", "", "out-dir" })
    public static class Options {
        public int count = 1;
        public Color color = Color.red;
        public File outDir;
        public List<Integer> sizes;
        @Required
        public String name;
    }

    @Test
    public void theFirstMapToSetAKeyWins() {
        Options o = new Options();
        OptionsBuilder b = new OptionsBuilder(o);
        // Trace: the default count 5 loses to the first merge's 7, and the later 9 is ignored, so
        // count is 7. color stays green from the default because no merge sets it. name "" becomes
        // null, and the later "n" does not replace it.
        b.mergeDefault(Map.of("count", "5", "color", "green"));
        b.merge(Map.of("count", "7", "out-dir", "x", "sizes", "1,2", "name", ""));
        b.merge(Map.of("count", "9", "name", "n"));
        assertEquals(7, o.count);
        assertEquals(Color.green, o.color);
        assertEquals(new File("x"), o.outDir);
        assertEquals(List.of(1, 2), o.sizes);
        assertEquals(null, o.name);
        assertEquals(List.of(), b.check());
        // name counts as set even though its value ended up null.
        assertTrue(b.getSetOptions().containsAll(List.of("count", "out-dir", "sizes", "name")));
    }

    @Test
    public void badValuesAndUnknownKeysAreReported() {
        OptionsBuilder b = new OptionsBuilder(new Options());
        // Three bad arguments: a non-int count, a colour outside the enum, and an unknown key.
        b.mergeArgs(new String[] { "count=abc", "color=blue", "colour=red" });
        List<String> problems = b.check();
        assertEquals(3, problems.size());
        assertTrue(problems.toString(), problems.contains("Expected one of 'red,green' property 'color'"));
        assertTrue(problems.toString(), problems.contains("Invalid configuration property: colour"));
        // doVerify reports four problems, one more than check did, and afterwards check names the
        // missing required name.
        assertEquals(4, b.doVerify().size());
        assertTrue(b.check().contains("Required field 'name' not set"));
    }

    @Test
    public void optionsAreListedInTheirDisplayOrder() {
        String s = OptionsUtil.formatOptions(Options.class);
        // The format is key=<type>/default, and the required field is marked with a trailing *.
        assertTrue(s, s.indexOf("count=<int>/1") < s.indexOf("out-dir=<File>"));
        assertTrue(s, s.contains("name=<String>*"));
        Options o = new Options();
        o.outDir = new File("y");
        // The filter matches the field name outDir, but the output prints the dashed key, and
        // count is left out.
        String values = OptionsUtil.formatOptionValues(o, (CollectionUtil.Filter<String>) "outDir"::equals);
        assertTrue(values, values.endsWith(" out-dir: y\n") && !values.contains("count"));
    }
}
