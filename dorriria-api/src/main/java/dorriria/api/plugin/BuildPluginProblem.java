package dorriria.api.plugin;

/**
 * A problem in what the build hands to a plugin, as opposed to a failure inside the plugin.
 */
public class BuildPluginProblem extends BuildPluginException {

    /**
     * Carries only a message, with no cause attached.
     */
    public BuildPluginProblem( final String msg ) {

        super( msg );
    }
}
