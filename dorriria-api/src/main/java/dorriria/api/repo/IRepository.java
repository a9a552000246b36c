package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * Shared by source and release repositories; every repository can fetch meta files.
 */
public interface IRepository {

	String getUri();

	/**
	 * @return the universe the elements of this repository belong to, e.g. "release"
	 */
	String getUniverse();

	/**
	 * fetch the meta files of the element into dir
	 */
	void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException;
}
