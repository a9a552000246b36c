package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * Provides the repositories of one type.
 */
public abstract class AbstractRepositoryProvider {

	/**
	 * Both fields stay null until initLogger and initCredentials set them, so subclasses may see
	 * null.
	 */
	protected ILogger logger;
	protected File credentialsFile;

	public abstract IRepository getRepository(String url) throws RepositoryPluginException;

	/**
	 * @return the working copy in dir, or null
	 */
	public abstract AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException;

	public void initLogger(ILogger logger) {
		this.logger = logger;
	}

	public void initCredentials(File credentialsFile) {
		this.credentialsFile = credentialsFile;
	}
}
