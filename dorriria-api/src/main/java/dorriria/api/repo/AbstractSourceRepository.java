package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

/**
 * A repository holding the sources of elements.
 */
public abstract class AbstractSourceRepository implements IRepository {

	/**
	 * The current head revision as text; its form is up to the repository.
	 */
	public abstract String getHeadRevision() throws RepositoryPluginException;

	/**
	 * fetch the project files of the element into dir
	 */
	public abstract void fetchProject(File dir, IElementKey key) throws RepositoryPluginException;

	/**
	 * @return the filter for files copied from a source folder, null for the default filter
	 */
	public FileFilter getFileFilter() {
		return null;
	}
}
