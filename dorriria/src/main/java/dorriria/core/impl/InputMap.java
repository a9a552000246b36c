/*
 * Holds an assembler's named inputs in a linked hash map, so keys come back in first-put order.
 * Plugins either look an input up and get null when it is absent, or demand one and get a
 * BuildPluginProblem naming the keys present.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.IInputMap;
import dorriria.api.plugin.BuildPluginProblem;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inputs of an assembler, in the order they are put.
 */
public class InputMap implements IInputMap {

    private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();

    /**
     * Putting a key again replaces its input but keeps its first position.
     */
    public void put(String key, Input input) {
        inputs.put(key, input);
    }

    @Override
    public Collection<String> inputKeys() {
        return inputs.keySet();
    }

    @Override
    public IInput getInput(String key) {
        return inputs.get(key);
    }

    @Override
    public IInput expectInput(String key) throws BuildPluginProblem {
        if (!inputs.containsKey(key)) {
            throw new BuildPluginProblem("Expected input '" + key + "', got: " + inputs.keySet());
        }
        return inputs.get(key);
    }

    @Override
    public IInput expectLoneInput() throws BuildPluginProblem {
        // Zero inputs fail as well as two or more; e.g. with keys a and b the message ends 'got 2:
        // [a, b]'.
        if (inputs.size() != 1) {
            throw new BuildPluginProblem("Expected single input, got " + inputs.size() + ": " + inputs.keySet());
        }
        return inputs.values().iterator().next();
    }
}
