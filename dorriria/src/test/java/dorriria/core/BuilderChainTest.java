/*
 * Checks how a builder chain decides which artifact types are intermediate. Each case builds a
 * chain from stub builders that carry nothing but a prototype with input and output type sets,
 * then asks isIntermediate about types that are read, written, or never named.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.compat.BuilderPrototype;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BuilderChainTest {

    /**
     * The builder does nothing and the instance is made with null arguments, so only the
     * overridden getProtoType, which returns the prototype named "b", feeds the chain.
     */
    private static BuilderInstance builder(Set<String> inputs, Set<String> outputs) {
        AbstractBuilder b = new AbstractBuilder() {
            public void build(IBuilderArgument arg) {
            }
        };
        final BuilderPrototype prototype = new BuilderPrototype("b", b, inputs, outputs);
        return new BuilderInstance(null, null) {
            public BuilderPrototype getProtoType() {
                return prototype;
            }
        };
    }

    @Test
    public void theInputsOfTheBuildersAreIntermediate() {
        // Per these assertions, only "java" is intermediate: it is read and written elsewhere. A
        // type a builder both reads and writes ("res"), a pure output, and a type no builder names
        // ("text") are not.
        BuilderChain chain = new BuilderChain(List.of(builder(Set.of("java"), Set.of("java_classes.jar")), builder(Set.of("res"), Set.of("res"))));
        assertTrue(chain.isIntermediate("java"));
        assertFalse(chain.isIntermediate("java_classes.jar"));
        assertFalse(chain.isIntermediate("res"));
        assertFalse(chain.isIntermediate("text"));
    }

    @Test
    public void aBuilderWithoutInputsTakesAllButTheTerminalOutputs() {
        // A null input set makes the first builder take every type except its own output. So the
        // unnamed "res" and the other builder's output "jar" count as intermediate, while "zip"
        // stays terminal.
        BuilderChain chain = new BuilderChain(List.of(builder(null, Set.of("zip")), builder(Set.of("java"), Set.of("jar"))));
        assertTrue(chain.isIntermediate("res"));
        assertTrue(chain.isIntermediate("jar"));
        assertFalse(chain.isIntermediate("zip"));
    }
}
