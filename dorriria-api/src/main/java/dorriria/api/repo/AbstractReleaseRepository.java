package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository holding released elements.
 */
public abstract class AbstractReleaseRepository implements IRepository {

	/**
	 * fetch the main release of the module in the given configuration into dir
	 */
	public abstract void fetchModuleRelease(File dir, IElementKey key, IConfiguration conf) throws RepositoryPluginException;

	/**
	 * fetch the release file of the product into dir
	 */
	public abstract void fetchComponentRelease(File dir, IElementKey key, String filename) throws RepositoryPluginException;
}
