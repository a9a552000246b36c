/*
 * Produces a product's release file. construct walks the assembly of the selected artifact and
 * builds a tree of ArtifactGenerator nodes: groups, assembler runs fed by named inputs, nested
 * product releases and module-selection file sets. buildRun assembles the root, requires exactly
 * one resulting file, and copies it to the release location. Module and component nodes are looked
 * up by assembly path in the ProductDeps that the build plan stored on the part, so dependencies
 * must be set before construct runs. Every node caches its files, so a node assembles once per
 * generator tree.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductBuildProject
                extends BuildProject<Product>
{
    private final DorriRia dorriria;
    private final Product component;
    private final ProductC cElement;
    
    public ProductBuildProject (ProductC cElement)
    {
        super(cElement);
        this.cElement = cElement;
        this.component = cElement.element;
        this.dorriria = component.dorriria;
    }
    
    @Override
    public long releaseLastModified ()
    {
        // The release file's modification time is taken deeply through FileUtil.
        return FileUtil.deepLastModified(cElement.releaseFile());
    }
    
    @Override
    public void buildRun ()
                    throws Exception
    {
        ArtifactGenerator releaseGenerator = construct();
        Collection<File> artifacts = releaseGenerator.assemble(dorriria);
        
        // Zero files or several files are both reported as a problem.
        if (artifacts.size() != 1) {
            throw DorriRiaException.newProblem(
                            "Expected single artifact from release, got "
                                            + artifacts.size());
        }
        
        File artifact = artifacts.iterator().next();
        FileUtil.copy(artifact, cElement.release.getFile());
    }
    
    private ArtifactGenerator construct ()
                    throws DorriRiaException, BuildPluginException
    {
        final ProductProjectHelper phelper = component.getProjectHelper();
        
        final DorriRiaContext context = phelper.context;
        
        // Each visit method returns the generator for its node. The visitor combines the
        // children's generators bottom-up into the tree returned by go.
        return phelper.new AssemblyVisitor<ArtifactGenerator>(getConfiguration()) {
            @Override
            ArtifactGenerator visitGroup (
                    String path,
                    PrdXml.AssemblyGroup group,
                    List<ArtifactGenerator> members)
            {
                // A group with one member collapses to that member, which then writes under its
                // own path rather than the group's.
                if (members.size() == 1)
                    return members.get(0);
                else
                    return new AssemblyGroup(path, members);
            }
            @Override
            ArtifactGenerator visitAssembler (
                    String path,
                    PrdXml.Assembler assemblerXml,
                    Map<String,ArtifactGenerator> inputs)
                        throws DorriRiaException
            {
                // The XML reference is turned into a key to find the builder module among the
                // part's dependencies. The assembler is then fetched by that module's own key.
                EKey assemblerKey = context.newModuleKey(assemblerXml);
                final Module assemblerModule = cElement.getDependencies().builders.get(
                                assemblerKey);
                EKey resolvedKey = assemblerModule.key;
                
                AbstractAssembler assembler = dorriria.expectAssembler(resolvedKey);
                
                // A fresh property map from the assembler is filled from the project configuration
                // and the XML property list.
                IPropertyMap properties =
                                DorriRiaUtil.configureProperties(
                                                assembler.newPropertyMap(),
                                                ProductBuildProject.this.getConfiguration(),
                                                assemblerXml.propsList);
                
                return new AssemblerInstance(
                                path,
                                resolvedKey,
                                assembler,
                                inputs,
                                properties);
            }
            @Override
            ArtifactGenerator visitProduct (String path, PrdXml.Product component)
            {
                ProductDeps deps = cElement.getDependencies();
                // The nested product's part is found by path in the entries that the build plan
                // filled, and its release is expected to be a ProductRelease.
                ProductDeps.ComponentDep dep = deps.components.get(path);
                
                return new ComponentSelect(path, (ProductRelease)dep.cElement.release);
            }
            @Override
            ArtifactGenerator visitModuleSelection (String path, PrdXml.ModuleSelection ms)
                            throws DorriRiaException
            {
                Exclude excludes = Exclude.newExclude(ms.excludes);
                ProductDeps deps = cElement.getDependencies();
                ProductDeps.ModuleSelectionDep dep = deps.moduleSelections.get(path);
                // The artifact attribute is a comma list; for example, "jar,src" gives ["jar",
                // "src"].
                String[] artifactTypes = ms.artifact.split(",");
                // Files are gathered now, while the tree is built; the node only returns them
                // later.
                Collection<File> artifacts = dep.getArtifacts(excludes, artifactTypes);
                return new ModuleSelectionInstance(path, artifacts);
            }
        }.go(cElement.getArtifact());
    }
    
    abstract class ArtifactGenerator
    {
        private final String path;
        private final File outputDir;
        /**
         * Stays null until the first assemble call stores the result.
         */
        private Collection<File> artifacts = null;
        
        public ArtifactGenerator (String path)
        {
            this.path = path;
            
            // The directory is only computed here; useOutputDir creates it on demand.
            this.outputDir = new File(getIntermediateDirectory(), path);
        }
        
        final Collection<File> assemble (DorriRia dorriria)
                        throws Exception
        {
            // Results are cached, so a generator shared by several parents runs assemble_ once. A
            // null result is not cached and would run again.
            if (artifacts == null) {
                artifacts = assemble_(dorriria);
            }
            return artifacts;
        }
        
        abstract Collection<File> assemble_ (DorriRia dorriria)
                        throws Exception;
        
        public File useOutputDir ()
        {
            // The mkdirs result is ignored, so an existing directory is accepted.
            outputDir.mkdirs();
            return outputDir;
        }
        
        @Override
        public String toString ()
        {
            return path + " - " + getClass().getSimpleName();
        }
    }
    
    class AssemblyGroup
                    extends ArtifactGenerator
    {
        final List<ArtifactGenerator> generators;
        
        AssemblyGroup (String path, List<ArtifactGenerator> generators)
        {
            super(path);
            this.generators = generators;
        }
        
        @Override
        public Collection<File> assemble_ (DorriRia dorriria)
                        throws Exception
        {
            // Member files are concatenated in member order, and duplicates are kept.
            Collection<File> r = new ArrayList<File>(generators.size());
            for (ArtifactGenerator g : generators) {
                r.addAll(g.assemble(dorriria));
            }
            return r;
        }
    }
    
    class AssemblerInstance
                    extends ArtifactGenerator
    {
        final EKey resolvedKey;
        final AbstractAssembler assembler;
        final Map<String, ArtifactGenerator> inputGenerators;
        final IPropertyMap properties;
        
        public AssemblerInstance (
                String path,
                EKey resolvedKey,
                AbstractAssembler assembler,
                Map<String, ArtifactGenerator> inputGenerators,
                IPropertyMap properties)
                throws DorriRiaException
        {
            super(path);
            
            this.resolvedKey = resolvedKey;
            this.assembler = assembler;
            this.inputGenerators = inputGenerators;
            this.properties = properties;
        }
        
        @Override
        public Collection<File> assemble_ (final DorriRia dorriria)
                        throws Exception
        {
            // Every input generator is assembled before this assembler runs. Its files are wrapped
            // in an Input under the same name.
            final InputMap inputs = new InputMap();
            for (String key : inputGenerators.keySet()) {
                ArtifactGenerator generator = inputGenerators.get(key);
                
                Collection<File> files = generator.assemble(dorriria);
                
                inputs.put(key, new Input(key, files));
            }
            
            // Gives the assembler its environment. getLogger builds a new sub-logger on each call,
            // and getOutputDirectory creates the directory when asked.
            final IAssemblerArgument arg = new IAssemblerArgument() {
                @Override
                public IEBuild getDorriRia ()
                {
                    return dorriria;
                }
                
                @Override
                public ILogger getLogger ()
                {
                    return dorriria.logger.newSubLogger("Assembler/"
                                    + resolvedKey.fullnameAndVersion());
                }
                
                @Override
                public IPropertyMap getPropertyMap ()
                {
                    return properties;
                }
                
                @Override
                public IInputMap getInputMap ()
                {
                    return inputs;
                }
                @Override
                public File getOutputDirectory ()
                {
                    return useOutputDir();
                }
                @Override
                public Date getLastCommitDate ()
                {
                    return component.getLastCommitDate();
                }
                @Override
                public IElementKey getComponentKey ()
                {
                    return component.key;
                }
                @Override
                public String getReleaseFileName ()
                {
                    return cElement.releaseFileName();
                }
            };
            
            // Log the properties of the assembler.
            IPropertyMap props = arg.getPropertyMap();
            // The logger is primed and given a provisional heading, then each property is logged
            // as an indented key: value line.
            ILogger logger = arg.getLogger();
            logger.prime();
            logger.setProvisionalHeading("Properties");
            for (String k : props.listKeys()) {
                Object v = props.get(k);
                logger.log("    " + k + ": " + v);
            }
            
            // The assembler's returned files become this node's cached result.
            return assembler.assemble(arg);
        }
    }
    
    class ModuleSelectionInstance
                    extends ArtifactGenerator
    {
        /**
         * Holds the files gathered by ModuleSelectionDep.getArtifacts when the tree was built.
         */
        final Collection<File> artifacts;
        
        public ModuleSelectionInstance (
                String path,
                Collection<File> artifacts)
        {
            super(path);
            this.artifacts = artifacts;
        }
        
        @Override
        Collection<File> assemble_ (DorriRia dorriria)
        {
            return artifacts;
        }
    }
    
    class ComponentSelect
                    extends ArtifactGenerator
    {
        final ProductRelease release;
        
        ComponentSelect (String path, ProductRelease release)
        {
            super(path);
            this.release = release;
        }
        @Override
        Collection<File> assemble_ (DorriRia dorriria)
                        throws Exception
        {
            // Returns the nested product's release file as a single-element list.
            return CollectionUtil.singletonList(release.getFile());
        }
    }
}
