/*
 * Specializes Element for modules, whose declaration is the MODULE meta file. A module may also
 * carry a build plugin meta file. When it does, the plugin is loaded during construction, and
 * registerRelease later instantiates it and registers it with the DorriRia instance as a system
 * plugin, builder or assembler. The classpath it uses is the release's classpath with the API
 * artifacts excluded. Configured parts are ModuleC instances, and the project helper is a
 * ModuleProjectHelper.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.IBuildPlugin;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.SubKey;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.ModXml;

import java.io.File;
import java.util.Collection;

public class Module extends Element< ModXml.DorririaModule > {

    /**
     * Initialized after the Element constructor returns, so it is still null while
     * newProjectHelper runs there; null afterwards means there is no build plugin meta file.
     */
    final IBuildPlugin buildPlugin = getBuildPlugin() ;

    public Module( DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature ) throws DorriRiaException {
        super( mode, directory, dorriria, key, nature ) ;
    }
    
    /**
     * Returns null when there is no build plugin meta file; any loading failure is reported as a
     * problem naming the module key.
     */
    private IBuildPlugin getBuildPlugin() throws DorriRiaException {
        DorriRiaVersion v = getMetaVersion( MetaType.BUILD_PLUGIN ) ;
        if( v == null ) {
            return null ;
        }
        try {
            return dorriria.getCompatability( v ).getPlugin( getMetaFile( MetaType.BUILD_PLUGIN ) ) ;
        } catch( Exception e ) {
            throw DorriRiaException.newProblem( "Could not load build plugin: " + key, e ) ;
        }
    }

    @Override
    public ModuleC newCElement( SubKey subKey, ConfSet confSelected ) {
        return new ModuleC( this, subKey, confSelected ) ;
    }

    public ModuleC getCElement( SubKey subKey ) throws DorriRiaException {
        return ( ModuleC ) super.getCPart( subKey ) ;
    }

    public ModuleProjectHelper newProjectHelper() {
        return new ModuleProjectHelper( this ) ;
    }

    public ModuleProjectHelper getProjectHelper() {
        return ( ModuleProjectHelper ) super.getProjectHelper() ;
    }


    /* Type-specific info */

    public ElementType getType() {
        return ElementType.module ;
    }

    /* Declared */

    @SuppressWarnings("unchecked")
    public void initDeclaration() throws DorriRiaException {
        // Fails when the MODULE meta file is absent or its version can't be read.
        declaration = ( ModXml.DorririaModule ) expectMeta( MetaType.MODULE ) ;
    }

    public boolean isPlugin() {
        if( buildPlugin != null ) {
            return true ;
        } else {
            return false ;
        }
    }

    public Iterable< ModXml.Dependency > getDependenciesXml() {
        return getDeclaration().dependencies.list ;
    }

    public String getJavaVersion() {
        // Returns the tag of the first "java.jre" system dependency that has one, and "1.6"
        // otherwise.
        for( ModXml.System d : getDeclaration().dependencies.systems ) {
            if( "java.jre".equals( d.name ) ) {
                if( d.tag != null ) {
                    return d.tag ;
                }
            }
        }
        return "1.6" ;
    }

    /**
     * Does nothing for non-plugins. System plugins are registered together with their classpath.
     * Other plugin types are first instantiated with the API class loader and classpath, then
     * registered under this module's key. REPO and COMPAT types raise an Error.
     */
    public void registerRelease( ElementC cElement ) throws DorriRiaException {
        if( isPlugin() ) {
            Collection< String > classpath = getClassPath( cElement, Scope.MAIN ) ;
            BuildPluginType type = buildPlugin.getType() ;
            if( type.isSystemPlugin() ) {
                dorriria.PLUGINS.registerSystemPlugin( cElement, classpath ) ;
            } else {
                buildPlugin.instantiate( dorriria, dorriria.apiClassLoader, classpath ) ;
                switch( type ) {
                    case BUILDER :
                        dorriria.registerBuilder( key, buildPlugin.asBuilder( key ) ) ;
                        break ;
                    case ASSEMBLER :
                        dorriria.registerAssembler( key, buildPlugin.asAssembler() ) ;
                        break ;
                    case REPO :
                    case COMPAT :
                        throw new Error( "!" ) ;
                }
            }
        }
    }

    /**
     * Excludes the dorriria API and compat artifacts from plugin classpaths, because the API class
     * loader already supplies them.
     */
    public static final Exclude NOAPI = Exclude.newExclude(
        new Exclude.Rule( "dorriria", "api.*", null, null, null ),
        new Exclude.Rule( "dorriria", "compat", null, null, null )
        ) ;

    private Collection< String > getClasspath_( ElementC cElement, Scope scope ) {
        // Requires the configured element's release to be a ModuleRelease; the returned classpath
        // always applies NOAPI.
        ModuleRelease mr = ( ModuleRelease ) cElement.release ;
        return mr.getClassPath( NOAPI ) ;
    }

    private void logPluginPath( Collection< String > elements ) {
        ILogger l = dorriria.logger ;
        l.log( "plugin runtime path for '" + key + "': " ) ;
        for( String s : elements ) {
            l.log( "    " + dorriria.formatAsDisplayPath( new File( s ) ) ) ;
        }
    }

    public Collection< String > getClassPath( ElementC cElement, Scope scope ) {
        Collection< String > elements = getClasspath_( cElement, scope ) ;
        // The path is logged only in debug or verbose mode, one display path per line.
        if( dorriria.isDEBUG() || dorriria.isVerbose() ) {
            logPluginPath( elements ) ;
        }
        return elements ;
    }

    public boolean isApi() {
        // Only modules with no universe, org "dorriria" and a name starting with "api" count as API.
        if( ( key.universe == null ) && "dorriria".equals( key.org ) && key.name.startsWith( "api" ) ) {
            return true ;
        } else {
            return false ;
        }
    }

}
