/*
 * Describes a product element: it reads the product declaration, keeps one parsed name template
 * for each declared artifact, and creates per-configuration ProductC parts. initDeclaration must
 * run before resolveKey, newCElement or expectArtifactName, because they read the artifacts map
 * and defaultArtifact that it fills. The two getters walk the product's assembly for a
 * configuration and artifact with an AssemblyVisitor from the project helper. They collect module
 * selections and nested product components, each keyed by its assembly path, for ProductBuildPlan
 * to turn into sub-plans.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.SubKey;
import dorriria.core.util.NameTemplate;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Product extends Element<PrdXml.DorririaProduct>
{
    /**
     * Maps each artifact name to its parsed name template. It is filled in declaration order by
     * initDeclaration.
     */
    private Map<String,NameTemplate> artifacts;
    /**
     * Holds the first declared artifact name. It is used wherever a SubKey or caller leaves the
     * artifact unset.
     */
    private String defaultArtifact;
    
    public Product(DorriRiaMode mode, File dir, DorriRia dorriria, EKey key, ElementNature nature)
                    throws DorriRiaException
    {
        super(mode, dir, dorriria, key, nature);
    }
    
    @Override
    public void initDeclaration ()
                    throws DorriRiaException
    {
        // Loads the product metadata as the declaration, so getDeclaration below returns this
        // DorririaProduct.
        this.declaration = (PrdXml.DorririaProduct) expectMeta(MetaType.PRODUCT);
        
        // A LinkedHashMap keeps declaration order, which the default pick below relies on. A
        // repeated artifact name keeps its first position but takes the later template.
        Map<String,NameTemplate> artifacts = new LinkedHashMap<>();
        for (PrdXml.Artifact art : this.getDeclaration().artifacts) {
            artifacts.put(art.name, getNameTemplate(art));
        }
        // Rejecting an empty list guarantees that defaultArtifact is non-null after a successful
        // call.
        if (artifacts.size() == 0)
            throw DorriRiaException.newProblem("Expected at least one <artifact/>"
                            + " in component declaration.");
        this.defaultArtifact = artifacts.keySet().iterator().next();
        // The map is published only after validation, so a failing declaration leaves the field as
        // it was.
        this.artifacts = artifacts;
    }
    
    @Override
    public ElementC newCElement (SubKey subKey, ConfSet confSelected)
    {
        // The artifact is filled in before the ProductC is built, so every part carries a concrete
        // artifact name.
        return new ProductC(this, resolveKey(subKey), confSelected);
    }
    
    @Override
    public ProductProjectHelper newProjectHelper ()
                    throws DorriRiaException
    {
        return new ProductProjectHelper(this);
    }
    
    @Override
    public ProductProjectHelper getProjectHelper ()
    {
        return (ProductProjectHelper) super.getProjectHelper();
    }
    
    @Override
    public ElementType getType ()
    {
        return ElementType.product;
    }
    
    /**
     * Returns the given SubKey when it names an artifact, otherwise a copy with the same conf and
     * the default artifact. For example, SubKey(conf, null) with artifacts [bin, src] becomes
     * SubKey(conf, "bin").
     */
    private SubKey resolveKey (SubKey subKey)
    {
        if (subKey.artifact == null)
            subKey = new SubKey(subKey.conf, defaultArtifact);
        return subKey;
    }
    
    /**
     * Carries one module selection's artifact-type string, its conf mapping (used as the group
     * mapping) and the includes to resolve for it.
     */
    static class ModuleSelectionIncludes
    {
        final String artifact;
        final String groupMapping;
        final List<PrdXml.Include> includes;
        
        ModuleSelectionIncludes (
                String artifact,
                String groupMapping,
                List<PrdXml.Include> includes)
        {
            this.artifact = artifact;
            this.groupMapping = groupMapping;
            this.includes = includes;
        }
    }
    
    /*
     * TODO This name is a bit too glue-together. It really means "Load module-selections
     * from the assembly of the product metafile". And this code is almost verbatim the
     * same as getSelectedComponentsXml.
     */
    public Map<String,ModuleSelectionIncludes> getModuleSelectionXml (SubKey subKey)
                    throws DorriRiaException
    {
        // Results are keyed by assembly path, so a repeated path would overwrite an earlier
        // selection.
        final ConfSet conf = subKey.conf;
        
        final Map<String,ModuleSelectionIncludes> r = new HashMap<>();
        
        getProjectHelper().new AssemblyVisitor(conf) {
            @Override
            public Object visitModuleSelection (String path, PrdXml.ModuleSelection msel)
            {
                String confMapping = msel.confMapping;
                List<PrdXml.Include> l = msel.includes;
                
                PrdXml.OurModule ours = msel.ourModule;
                // A declared ourModule becomes a synthetic "local" include of this product's own
                // org, name and version. It takes its conf, mapping and dependencies flag from
                // ourModule.
                if (ours != null) {
                    PrdXml.Include inc = new PrdXml.Include();
                    inc.source = "local";
                    inc.org = Product.this.key.org;
                    inc.name = Product.this.key.name;
                    inc.conf = ours.conf;
                    inc.confMapping = ours.confMapping;
                    inc.revision = Product.this.key.version.getRevision();
                    inc.branch = Product.this.key.version.getBranch();
                    inc.tag = Product.this.key.version.getTag();
                    inc.dependencies = ours.dependencies;
                    
                    // The includes are copied into a new list so that msel.includes itself is left
                    // unchanged.
                    List<PrdXml.Include> l2 = new ArrayList<>(l.size() + 1);
                    l2.addAll(l);
                    l2.add(inc);
                    l = l2;
                }
                ModuleSelectionIncludes msi = new ModuleSelectionIncludes(
                                msel.artifact, confMapping, l);
                r.put(path, msi);
                // The visitor's return value is unused; results are gathered into r as a side
                // effect.
                return null;
            }
        }.go(subKey.artifact);
        
        return r;
    }
    
    public Map<String,PrdXml.Product> getSelectedComponentsXml (SubKey subKey)
                    throws DorriRiaException
    {
        // Uses the same walk as getModuleSelectionXml, but collects only nested product nodes,
        // keyed by path.
        final Map<String,PrdXml.Product> r = new HashMap<>();
        
        getProjectHelper().new AssemblyVisitor(subKey.conf) {
            @Override
            Object visitProduct (String path, PrdXml.Product component)
            {
                r.put(path, component);
                return null;
            }
        }.go(subKey.artifact);
        
        return r;
    }
    
    /**
     * The relative location of the source only distribution artifact within the releases
     * directory.
     */
    public String releaseSourceFileName ()
    {
        // Returns the key's full name and version as the file name.
        return key.fullnameAndVersion();
    }
    
    /**
     * A null name falls back to the default artifact.
     */
    public String expectArtifactName (String aname, ConfSet confs)
    {
        if (aname == null)
            aname = defaultArtifact;
        NameTemplate nt = artifacts.get(aname);
        if (nt == null) {
            // An unknown name throws Error, not DorriRiaException, so callers get no checked failure
            // to handle.
            throw new Error("No such artifact: " + aname);
        }
        // The model built from the version and the given confs fills the template's placeholders.
        NameTemplate.Model model = DorriRiaUtil.newNameTemplateModel(key.version, confs);
        return nt.apply(model);
    }
    
    private NameTemplate getNameTemplate (PrdXml.Artifact art)
                    throws DorriRiaException
    {
        // An explicit pattern is used as written. Otherwise the pattern is built from the prefix
        // (or the artifact name), then "{-|confs}{-|version}", then the optional suffix. For
        // example, name "app" with suffix ".zip" gives "app{-|confs}{-|version}.zip".
        String pattern = art.pattern;
        if (pattern == null) {
            String prefix = art.prefix;
            if (prefix == null)
                prefix = art.name;
            pattern = prefix + "{-|confs}{-|version}";
            String suffix = art.suffix;
            if (suffix != null)
                pattern += suffix;
        }
        return NameTemplate.parse(pattern);
    }
}
