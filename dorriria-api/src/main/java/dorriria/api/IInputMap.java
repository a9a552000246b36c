package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.util.Collection;

public interface IInputMap {

    Collection< String > inputKeys();

    /**
     * @return the input object for the provided key
     */
    IInput getInput( String key );

    /**
     * Unlike getInput, this reports a missing key as a BuildPluginProblem instead of returning a
     * result for the caller to check.
     */
    IInput expectInput( String key ) throws BuildPluginProblem;

    /**
     * Meant for assemblers that take exactly one input.
     */
    IInput expectLoneInput() throws BuildPluginProblem;
}
