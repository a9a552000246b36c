/*
 * Looks up elements by key, either as a library part from a given local repository or from the
 * workspace, and extends PathJanitor.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;
import dorriria.core.impl.EKey;

public interface ElementResolver extends PathJanitor {

    /**
     * Resolves the element as library, local repositories only.
     *
     */
    public Element resolveLibraryPart( RepositoryRef localRepository, EKey key ) throws DorriRiaException ;
    public Element resolveWorkspaceElement( EKey key ) throws DorriRiaException ;
    
}
