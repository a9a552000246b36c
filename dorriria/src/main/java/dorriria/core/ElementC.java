/*
 * Represents one element combined with a SubKey (configuration, artifact, exclude), holding its
 * artifact key, its release, and the build and workspace projects it creates on demand. The
 * constructor builds the key before asking the subclass for the release, so newRelease can read
 * key and element. Its timestamps combine dependency, source and release-directory modification
 * times.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.ArtifactKey;
import dorriria.core.impl.SubKey;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

/**
 * ElementC i.e. the configured Element.
 *
 * Some element don't have different configurations, in 
 * this case the element is always default.
 *
 */
public abstract class ElementC< P extends Element > {
    
    public final ArtifactKey key ;
    public final P element ;
    public final ConfSet configurationSelected ;
    public final ElementRelease< P > release ;
    /**
     * Null until createBuildProject is called; each call replaces it with a new project.
     */
    public BuildProject< P > build ;
    public WorkspaceProject< P > eclipse ;
    
    public BuildProject< P > createBuildProject() {
        build = newBuildProject() ;
        return build ;
    }
    
    /**
     * Delegates to the element, which shares one workspace project among its parts and rejects a
     * part whose configuration differs.
     */
    public WorkspaceProject< P > createEclipseProject() {
        eclipse = element.createEclipseProject( this ) ;
        return eclipse ;
    }

    
    public ElementRelease< P > registerRelease() throws DorriRiaException {
        return release ;
    }

    public ElementC( P element, SubKey subKey, ConfSet configurationSelected ) {
        this.key = new ArtifactKey( element.key, subKey ) ;
        this.element = element ;
        this.configurationSelected = configurationSelected ;
        // newRelease runs inside this constructor, before any subclass fields are initialized.
        this.release = newRelease() ;
    }
    
    public WorkMarker getWorkMarker() {
        return release.getWorkMarker() ;
    }

    public abstract WorkspaceProject newEclipseProject() ;
    public abstract BuildProject newBuildProject() ;
    public abstract ElementRelease newRelease() ;
    public abstract ElementDeps getDependencies( Scope scope ) ;

    
    public SubKey getSubKey() {
        return key.subkey ;
    }
    
    public String getArtifact() {
        return key.subkey.artifact ;
    }
    
    public P getPart() {
        return element ;
    }
    
    public ConfSet getConfiguration() {
        return key.subkey.conf ;
    }
    
    public ConfSet getConfigurationSelected() {
        return configurationSelected ;
    }
    
    private Long lastModificationOfInput = null ;
    
    /**
     * Cached on the first call, so later calls return that value whatever scope they pass.
     * Non-source elements count only their dependencies.
     */
    public long lastModificationOfInput( Scope scope ) {
        if( lastModificationOfInput == null ) {
            long r = getDependencies( scope ).lastModified() ;
            if( element.isSource() ) {
                r = Math.max( r, element.lastModificationOfSource() ) ;
            }
            lastModificationOfInput = r ;
        }
        return lastModificationOfInput ;
    }

    public long lastModification( Scope scope ) {
        long r = lastModificationOfInput( scope ) ;
        // Adds the newest time found inside this part's release directory; for example, inputs at
        // 100 and release files at 150 give 150.
        r = Math.max( r, FileUtil.deepLastModified( getReleaseDirectory() ) ) ;
        return r ;
    }
    
    public int hashCode() {
        return key.hashCode() ;
    }
    
    public boolean equals( Object obj ) {
        @SuppressWarnings("unchecked")
        ElementC< P > b = ( ElementC< P > ) obj ;
        return key.equals( b.key ) ;
    }
    
    public String toString() {
        return key.toString() ;
    }

    /**
     * Each configuration gets its own subdirectory under the element's release directory, named by
     * the configuration set.
     */
    public File getReleaseDirectory() {
        return new File( getPart().getReleaseDirectory(), getConfiguration().asDirectoryName() ) ;
    }

}
