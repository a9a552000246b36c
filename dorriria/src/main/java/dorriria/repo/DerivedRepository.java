/*
 * Wraps another release repository and passes every fetch on to it after running the key through
 * check. Subclasses override check to reject a key by throwing or to swap it for another. The uri,
 * universe and toString come straight from the wrapped repository, unchecked.
 */
package dorriria.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

/**
 * A release repository that checks each key before handing the call on to the one it wraps.
 */
public class DerivedRepository extends AbstractReleaseRepository {

    private final AbstractReleaseRepository repository;

    public DerivedRepository(AbstractReleaseRepository repository) {
        this.repository = repository;
    }

    /**
     * @return the key to hand on; by default the key itself
     */
    protected IElementKey check(IElementKey key) throws RepositoryPluginException {
        // Returning the key unchanged makes this class a plain pass-through.
        return key;
    }

    @Override
    public String getUri() {
        return repository.getUri();
    }

    @Override
    public String getUniverse() {
        return repository.getUniverse();
    }

    @Override
    public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
        // check runs before the wrapped call, so an exception from it stops the fetch before
        // anything reaches the wrapped repository.
        repository.fetchMeta(dir, check(key));
    }

    @Override
    public void fetchModuleRelease(File dir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
        repository.fetchModuleRelease(dir, check(key), conf);
    }

    @Override
    public void fetchComponentRelease(File dir, IElementKey key, String filename) throws RepositoryPluginException {
        repository.fetchComponentRelease(dir, check(key), filename);
    }

    @Override
    public String toString() {
        return repository.toString();
    }
}
