/*
 * Holds the artifact files delivered under one named input, and checks inputs that must supply
 * exactly one file; the key appears only in the error message.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

public class Input implements IInput {

    final String key;
    final Collection<File> artifacts;

    public Input(String key, Collection<File> artifacts) {
        this.key = key;
        this.artifacts = artifacts;
    }

    @Override
    public Collection<File> getArtifacts() {
        return artifacts;
    }

    /**
     * Throws for zero files as well as for several; otherwise it returns the single element.
     */
    public File expectLoneArtifact() throws BuildPluginProblem {
        if (artifacts.size() != 1) {
            throw new BuildPluginProblem("Expected single artifact in input '" + key + "', got  " + artifacts.size());
        }
        return artifacts.iterator().next();
    }
}
