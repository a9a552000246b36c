/*
 * Checked exception for repository provider failures, built from a message, a cause, or both.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

	public RepositoryPluginException(final String msg) {

		super(msg);
	}

	public RepositoryPluginException(final Throwable cause) {

		super(cause);
	}

	public RepositoryPluginException(final String msg, final Exception cause) {

		super(msg, cause);
	}

	@Override
	public String toString() {

		// When built from only a null cause, getMessage is null, so this yields the prefix
		// followed by "null".
		return "[Repo Provider Problem] " + getMessage();
	}

}
