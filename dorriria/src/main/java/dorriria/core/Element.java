/*
 * Models one element on disk, a directory with meta, build, release and project subdirectories,
 * and derives its declaration, sources and configured parts from it. Construction canonicalizes
 * the directory and these fixed subpaths and, for source natures, asks the subclass for a project
 * helper. getMetaFile locates metadata, getMetaVersion reads its version, and getMeta parses it
 * through the compatibility layer that matches that version. Subclasses load the declaration in
 * initDeclaration, which actualConfiguration and getCPart then read. Configured parts are cached
 * per normalized SubKey, and at most one workspace project is kept per element.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.AbstractCompatability;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.SubKey;
import dorriria.core.impl.Version;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Element< D extends CmnXml.DorriRiaElement > {
    
    public final DorriRia dorriria ;
    private final File dir ;
    public final ElementResolver resolver ;
    public final DorriRiaMode mode ;
    public final DorriRiaContext context ;
    /**
     * Null until setRepository is called; setting it also registers the repository under the name
     * "local" in this element's context.
     */
    private IRepository repository = null;
    private AbstractWorkingCopy workingCopy = null ;
    public final EKey key ;
    private final File metaDir ;
    protected D declaration ;
    private final File buildDir ;
    private final File releaseDir ;
    private final File projectDir ;
    public final ElementNature nature ;
    /**
     * Created only for source natures and null otherwise, which expectProjectHelper reports as a
     * problem.
     */
    private ProjectHelper projectHelper ;
    /**
     * Created on the first createEclipseProject call and then bound to that call's configuration.
     */
    private WorkspaceProject eclipseProject ;
    
    public Element( DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature ) throws DorriRiaException {
        assert( key.universe != null ) ;
        this.dorriria = dorriria ;
        this.dir = FileUtil.canonicalFile( directory ) ;
        this.mode = mode ;
        this.resolver = dorriria ;
        // The context is created before key and the paths are set, so the DorriRiaContext
        // constructor sees a partly built element.
        this.context = new DorriRiaContext( this, DorriRiaContext.Type.main ) ;
        this.key = key ;
        this.metaDir = FileUtil.canonicalFile( getFile( "meta" ) ) ;
        // Library elements keep their project under a "project" subdirectory; every other mode
        // uses the element directory itself.
        this.projectDir = FileUtil.canonicalFile( mode == DorriRiaMode.library ? getFile( "project" ) : getFile( "." ) ) ;
        this.buildDir = FileUtil.canonicalFile( getFile( "build" ) ) ;
        this.releaseDir = FileUtil.canonicalFile( getFile( "release" ) ) ;
        this.nature = nature ;
        // newProjectHelper is called from this constructor, so a subclass implementation runs
        // before that subclass's own field initializers.
        if( isSource() ) {
            this.projectHelper = newProjectHelper() ;
        }
    }

    public abstract ElementC newCElement( SubKey subKey, ConfSet conf ) ;
    public abstract ProjectHelper newProjectHelper() throws DorriRiaException ;
    public abstract void initDeclaration() throws DorriRiaException ;

    /**
     * Returns null when no meta file of this type is found; any failure while reading, including a
     * DorriRiaException, is rethrown as a problem naming the element directory.
     */
    public DorriRiaVersion getMetaVersion( MetaType type ) throws DorriRiaException {
        try {
            File f = getMetaFile( type ) ;
            if( f == null ) {
                return null ;
            }
            return DorriRiaVersion.readVersion( f ) ;
        } catch( Exception e ) {
            throw DorriRiaException.newProblem( dorriria.formatAsDisplayPath( dir ), e ) ;
        }
    }
    
    public CmnXml.DorriRiaRoot getMeta( MetaType type ) throws DorriRiaException {
        // When no meta file is found, this fallback path does not exist, so opening it fails and
        // an "Expected file" error is thrown instead of null being returned.
        File f = getMetaFile( type ) ;
        if( f == null ) {
            f = new File( metaDir, type.name ) ;
        }
        FileInputStream fi ;
        try {
            fi = new FileInputStream( f ) ;
        } catch( IOException e ) {
            throw DorriRiaException.newError( "Expected file: " + f, e ) ;
        }
        try {
            // The version is read separately from the stream opened above; a null version makes
            // the method return null without parsing.
            DorriRiaVersion v = getMetaVersion( type ) ;
            if( v == null ) {
                return null ;
            } else {
                AbstractCompatability compat = dorriria.getCompatability( v ) ;
                boolean verbose = false ;
                // The compatibility object chosen for the file's version does the parsing, so the
                // file is read in the format of that version.
                return compat.parseXml( type, fi, verbose ) ;
            }
        } finally {
            // The stream is closed whether parsing succeeds or throws, and a failure while closing
            // is ignored.
            try {
                fi.close() ;
            } catch( IOException e ) {
            }
        }
    }

    /**
     * getMeta returns null only when the version is null, and that case becomes a problem here.
     */
    public CmnXml.DorriRiaRoot expectMeta( MetaType type ) throws DorriRiaException {
        CmnXml.DorriRiaRoot r = getMeta( type ) ;
        if( r == null ) {
            throw DorriRiaException.newProblem( "Expected meta file: " + type.name ) ;
        } else {
            return r ;
        }
    }
    
    public File javaFile() {
        return dir ;
    }

    public File getFile( String name ) {
        return new File( dir, name ) ;
    }
    
    public boolean isWorkspace() {
        if( mode == DorriRiaMode.workspace ) {
            return true ;
        } else {
            return false ;
        }
    }
    
    public IRepository getRepository() {
        return repository ;
    }
    
    /**
     * For source elements the same repository is also added to the project helper's context; that
     * helper exists because the constructor creates it for every source nature.
     */
    public void setRepository( IRepository repository ) {
        this.repository = repository ;
        this.context.addRepository( "local", repository, key.org ) ;
        if( isSource() ) {
            this.getProjectHelper().context.addRepository( "local", repository, key.org ) ;
        }
    }
    
    public AbstractWorkingCopy getWorkingCopy() {
        return workingCopy ;
    }
    
    public void setWorkingCopy( AbstractWorkingCopy workingCopy ) {
        this.workingCopy = workingCopy ;
    }
    
    public boolean hasMetaDirectory() {
        return metaDir.exists() ;
    }
    
    public File getMetaDirectory() {
        return metaDir ;
    }
    
    /**
     * Lookup order is metaDir/<latest version>/<name>, then metaDir/<name>, then
     * metaDir/<alternative name>. When the type has no alternative name, the last check repeats
     * the second and fails, so the result is null.
     */
    public File getMetaFile( MetaType type ) {
        File r = new File( metaDir, DorriRiaVersion.getLatest().string + "/" + type.name ) ;
        if( r.isFile() ) {
            return r ;
        }
        r = new File( metaDir, type.name ) ;
        if( r.isFile() ) {
            return r ;
        }
        String name = type.getAlternativeName() ;
        if( name != null ) {
            r = new File( metaDir, name ) ;
        }
        if( r.isFile() ) {
            return r ;
        }
        return null ;
    }
    
    public boolean hasMetaFile( MetaType type ) {
        if( getMetaFile( type ) != null ) {
            return true ;
        } else {
            return false ;
        }
    }
    
    /* Type-specific info */

    public abstract ElementType getType() ;

    /* Declared */
    
    public D getDeclaration() {
        return declaration ;
    }

    public String getName() {
        return key.fullname() ;
    }
    
    public Version getVersion() {
        return key.version ;
    }
    
    public String toString() {
        return key.toString() ;
    }
    
    
    /* Build */

    private Long lastModified = null ;

    /**
     * 
     * @return - The date, when the files build of the element have been last modified.
     */
    public long lastModificationOfSource() {
        // Computed once and cached; later changes on disk are not seen by this instance.
        if( lastModified == null ) {
            long r = Long.MIN_VALUE ;
            // The result is the newest time among all top-level entries whose names start with
            // "src" and the meta directory; for example, src at 100 and meta at 200 give 200.
            File[] fs = getProjectDirectory().listFiles() ;
            if( fs != null ) {
                for( File f : fs ) {
                    if( f.getName().startsWith( "src" ) ) {
                        r = Math.max( r, FileUtil.deepLastModified( f ) ) ;
                    }
                }
                r = Math.max( r, FileUtil.deepLastModified( getMetaDirectory() ) ) ;
            } else {
                // When the project directory can't be listed, the element counts as modified at
                // the latest possible time, so any comparison against it sees the source as newer.
                r = Long.MAX_VALUE ;
            }
            lastModified = r ;
        }
        return lastModified ;
    }

    public boolean hasBuildDirectory() {
        return buildDir.exists() ;
    }
    
    public File getBuildDirectory() {
        return buildDir ;
    }
    
    public boolean hasReleaseDirectory() {
        return releaseDir.exists() ;
    }
    
    public File getReleaseDirectory() {
        return releaseDir ;
    }
    
    public boolean hasProjectDirectory() {
        return projectDir.exists() ;
    }
    
    public File getProjectDirectory() {
        return projectDir ;
    }

    /**
     * Clean means that neither the build directory nor the release directory exists.
     */
    public boolean buildIsClean() {
        if( !hasBuildDirectory() && !hasReleaseDirectory() ) {
            return true ;
        } else {
            return false ;
        }
    }

    public void buildClean() {
        FileUtil.deleteDir( getBuildDirectory() ) ;
        FileUtil.deleteDir( getReleaseDirectory() ) ;
    }

    public boolean isSource() {
        return nature.isSource() ;
    }
    
    public ProjectHelper getProjectHelper() {
        return projectHelper ;
    }
    
    public ProjectHelper expectProjectHelper() throws DorriRiaException {
        ProjectHelper r = getProjectHelper() ;
        if( r == null ) {
            throw DorriRiaException.newProblem( "Build context unavailable: "+ key ) ;
        } else {
            return r ;
        }
    }
    
    /**
     * Expands a selected configuration set using the declared configurations: each selected name
     * adds its declared includes and is kept itself unless it is declared as an alias. Example:
     * "all" is an alias including a and b, and the selection is {all, c}; all adds a and b but is
     * dropped, and c has no declaration and is kept, giving {a, b, c}. Requires initDeclaration to
     * have run.
     */
    private ConfSet actualConfiguration( ConfSet configurationSelected ) throws DorriRiaException {
        Set< String > aliases = new HashSet< String >() ;
        Map< String, ConfSet > includes = new HashMap< String, ConfSet >() ;
        for( CmnXml.Configuration c : getDeclaration().configurations ) {
            ConfSet confs = DorriRiaUtil.parseConfSet( c.includes ) ;
            if( c.alias ) {
                aliases.add( c.name ) ;
            }
            includes.put( c.name, confs ) ;
        }
        ConfSet.Builder b = new ConfSet.Builder() ;
        for( String c : configurationSelected.asCollection() ) {
            if( includes.containsKey( c ) ) {
                b.addAll( includes.get( c ) ) ;
            }
            if( !aliases.contains( c ) ) {
                b.add( c ) ;
            }
        }
        return b.build() ;
    }
    
    /**
     * Returns the entry names inside the "checkedin" subdirectory, or the shared empty set when
     * that path is not a directory.
     */
    public Set< String > listCheckedIn() {
        File dir = getFile( "checkedin" ) ;
        if( !dir.isDirectory() ) {
            return CollectionUtil.EMPTY_SET ;
        }
        String[] fs = dir.list() ;
        Set< String > r = new HashSet< String >( fs.length ) ;
        for( String f : fs ) {
            r.add( f ) ;
        }
        return r ;
    }
    
    
    /* CElement stuff */

    // TODO: add a check about the correctness of the SubKey
    
    public ElementC getDefault() throws DorriRiaException {
        return getCPart( SubKey.DEFAULT ) ;
    }
    
    private Map< SubKey, ElementC > cElements = new HashMap< SubKey, ElementC >() ;
    
    /**
     * Get or create subpart of this
     *
     * @param subKey0 - Configuration and artifact
     */
    public ElementC getCPart( SubKey subKey0 ) throws DorriRiaException {
        // Two selections that expand to the same actual configuration share one cache entry, so
        // the cached ElementC keeps the selected configuration of the first request.
        ConfSet configuration = actualConfiguration( subKey0.conf ) ;
        SubKey subKey = new SubKey( configuration, subKey0.artifact, subKey0.exclude ) ;
        ElementC r = cElements.get( subKey ) ;
        if( r == null ) {
            // The new part gets the normalized SubKey but the configuration exactly as it was
            // selected.
            r = newCElement( subKey, subKey0.conf ) ;
            cElements.put( r.key.subkey, r ) ;
        }
        return r ;
    }
    
    /**
     * Keeps one workspace project per element. The first call creates it and stores its
     * configuration, a later call returns it only for an equal configuration, and any other
     * configuration throws an Error. A store failure is wrapped in an unchecked Error.
     */
    public WorkspaceProject createEclipseProject( ElementC cElement ) {
        if( eclipseProject == null ) {
            eclipseProject = cElement.newEclipseProject() ;
            try {
                eclipseProject.storeConfiguration() ;
            } catch( IOException e ) {
                throw new Error( "Unable to store configuration", e ) ;
            }
            return eclipseProject ;
        } else if( cElement.getConfiguration().equals( eclipseProject.getConfiguration() ) ) {
            return eclipseProject ;
        } else {
            throw new Error( "Attempted to have eclipse project for '" + key + "'" +
                "with 2 different configurations: " + "\n" +
                cElement.getConfiguration() + "\n" + eclipseProject.getConfiguration() ) ;
        }
    }
    
    public WorkspaceProject expectEclipseProject() {
        if( eclipseProject == null ) {
            throw new RuntimeException( "No eclipse project for " + key ) ;
        }
        return eclipseProject ;
    }
    
    /**
     * Only allowed for workspace elements. A workspace element without a working copy ignores the
     * patterns, and any other mode throws an Error.
     */
    public void addIgnores( List< String > patterns ) {
        if( isWorkspace() ) {
            AbstractWorkingCopy wc = getWorkingCopy() ;
            if( wc == null ) {
                return ;
            } else {
                wc.addIgnores( patterns ) ;
            }
        } else {
            throw new Error( "Tryed to add a ignores to a non-workspace element: " + this ) ;
        }
    }

    public void addIgnores( String...patterns ) {
        addIgnores( CollectionUtil.newList( patterns ) ) ;
    }

    /**
     * Workspace elements report the current time. Others read the timestamp file in the meta
     * directory and use the project directory's modification time when that read yields null.
     */
    public Date getLastCommitDate() {
        if( isWorkspace() ) {
            return new Date() ;
        } else {
            Date r = FileUtil.readTimestampFile( getMetaDirectory() ) ;
            if( r == null ) {
                r = new Date( getProjectDirectory().lastModified() ) ;
            }
            return r ;
        }
    }
    
}
