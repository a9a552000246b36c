/*
 * Bundles a builder instance with its key and its input and output artifact names, and caches the
 * builder's Eclipse nature at construction.
 */
package dorriria.compat;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.IEclipseNature;

import java.util.Set;

public class BuilderPrototype {

    public final Object key;
    public final AbstractBuilder builder;
    public final Set<String> inputs;
    public final Set<String> outputs;

    private IEclipseNature eclipseNature;

    public BuilderPrototype(Object key, AbstractBuilder builder, Set<String> inputs, Set<String> outputs) {
        this.key = key;
        this.builder = builder;
        this.inputs = inputs;
        this.outputs = outputs;

        eclipseNature = builder.getEclipseNature();
    }

    public boolean hasEclipseNature() {
        if (eclipseNature != null)
            return true;
        else
            return false;
    }

    public IEclipseNature getEclipseNature() {
        return eclipseNature;
    }

    // if the inputs equal the outputs
    public boolean isIdentity() {
        // A null input set never counts as identity; otherwise both sets must hold the same names,
        // which is false when outputs is null.
        if (inputs == null)
            return false;
        return inputs.equals(outputs);
    }
}
