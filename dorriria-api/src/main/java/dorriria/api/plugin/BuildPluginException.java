/*
 * Checked exception for build plugin failures, built from a message, a cause, or both.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception {

    public BuildPluginException( final String msg ) {

        super( msg );
    }


    public BuildPluginException( final Throwable cause ) {

        super( cause );
    }


    public BuildPluginException( final String msg, final Exception cause ) {

        super( msg, cause );
    }


    @Override
    public String toString() {

        // A cause-only instance gets the cause's toString as its message, so that text follows the
        // prefix.
        return "[Build Plugin Problem] " + getMessage();
    }
}
