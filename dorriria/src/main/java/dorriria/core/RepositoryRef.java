/*
 * Named reference to a repository in a context, with an optional default organisation and version.
 * The subclass locates the repository on the first getContext call. It is wrapped as a Source or
 * plain RepositoryContext, and every later call shares that wrapper. getUniverse derives a
 * universe name from it.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Version;

public abstract class RepositoryRef {
    
    public final DorriRiaContext context ;
    public final String name ;
    private RepositoryContext repositoryContext ;
    private String defaultOrg ;
    private Version defaultVersion ;
    
    RepositoryRef(DorriRiaContext context, String name, String defaultOrg) {
        this(context, name);
        this.defaultOrg = defaultOrg ;
    }
    
    public RepositoryRef(DorriRiaContext context, String name) {
        this.context = context ;
        this.name = name ;
    }

    /**
     * Called by getContext on first use; a null result is kept too, wrapped as a context without a
     * repository.
     */
    abstract protected IRepository locateRepository() throws DorriRiaException ;
    
    private IRepository getRepository() throws DorriRiaException {
        return getContext().repo ;
    }

    /**
     * Strict form of getDefaultOrg: throws when no org was given instead of returning null.
     */
    public String expectDefaultOrg() throws DorriRiaException {
        if(defaultOrg == null) {
            throw DorriRiaException.newProblem("\"org\" must be specified for repository: "+this.name);
        }
        return defaultOrg ;
    }

    public String getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }
    
    public Version getDefaultVersion() {
        return defaultVersion;
    }
    
    public void setDefaultVersion(Version defaultVersion) {
        this.defaultVersion = defaultVersion;
    }
    
    /**
     * The "dorriria" universe is split by repository kind; with no repository found the answer is
     * "project".
     */
    public String getUniverse() throws DorriRiaException {
        IRepository repo = getRepository();
        if(repo == null) {
            return "project";
        }
        String r = repo.getUniverse();
        if("dorriria".equals(r)) {
            if(repo instanceof AbstractSourceRepository) {
                return "project";
            } else {
                return "release" ;
            }
        } else {
            return r ;
        }
    }

    public RepositoryContext getContext() throws DorriRiaException {
        if(repositoryContext == null) {
            IRepository repo = locateRepository();
            // instanceof is false for null, so a missing repository yields a plain context whose
            // repo is null, which getUniverse reports as "project".
            if(repo instanceof AbstractSourceRepository) {
                this.repositoryContext = new RepositoryContext.Source(this.context, this.name, (AbstractSourceRepository)repo);
            } else {
                this.repositoryContext = new RepositoryContext(repo);
            }
        }
        return repositoryContext ;
    }

	@Override
	public String toString() {
		return context+"--"+name ;
	}

}
