package dorriria.api.repo;

import java.util.List;

/**
 * A directory checked out from a repository.
 */
public abstract class AbstractWorkingCopy {

	/**
	 * @return the branch, null for trunk
	 */
	public abstract String getBranch();

	/**
	 * The repository this working copy was checked out from.
	 */
	public abstract IRepository getRepository();

	/**
	 * keep the given patterns out of version control
	 */
	public abstract void addIgnores(List<String> patterns);
}
