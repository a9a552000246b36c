/*
 * Plans the build of one product part, that is, one configuration and artifact.
 * resolveDependencies turns each module selection of the assembly into a new ModuleBuildPlan
 * filled with the resolved included modules. It turns each nested product into a ProductBuildPlan,
 * reusing one already held by the runner. Sub-plans are resolved after this plan, and only then
 * does newCDependencies build the ProductDeps stored on the part, because it reads their resolved
 * modules. buildActionList_ queues every sub-plan's actions before the product's own, so the
 * assembly runs after its inputs.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.ArtifactKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.SubKey;
import dorriria.core.impl.TaskSet;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;
import dorriria.xml.PrdXml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductBuildPlan
                extends BuildPlan
{
    /**
     * Holds the product element; the constructor accepts only source components.
     */
    final Product component;
    private final ProductC productC;
    final DorriRiaContext context;
    
    /**
     * Maps each assembly path to its sub-plan. Insertion order is kept, so sub-plans resolve and
     * queue in visit order.
     */
    private final Map<String,BuildPlan> subPlans = new LinkedHashMap<String, BuildPlan>();
    
    public ProductBuildPlan (DorriRiaRunner runner, ElementC<Product> productC)
    {
        super(runner, productC.key);
        this.component = productC.element;
        if (!component.isSource())
            throw new Error("Non-source components not currently supported");
        this.context = component.getProjectHelper().context;
        // The part passed in must be a ProductC; any other ElementC fails this cast.
        this.productC = (ProductC) productC;
    }
    
    public ConfSet getConf ()
    {
        return productC.getConfiguration();
    }
    
    public String getArtifact ()
    {
        return productC.getArtifact();
    }
    
    @Override
    public ArtifactKey getKey ()
    {
        return (ArtifactKey) super.getKey();
    }
    
    /**
     * Deliverables of ProductBuildPlan are release files. They are not directly suitable
     * for dependency processing (instead of the same artifact selected ModuleBuildPlans
     * must be used, ie sub-plans).
     */
    public ElementC expectLoneCPart ()
    {
        return productC;
    }
    
    @Override
    protected void resolveAndConfigure_ (TaskSet tasks)
                    throws DorriRiaException
    {
        // IDE tasks are dropped unless the element is a workspace. The reduced set is also what
        // reaches every sub-plan below.
        if (!productC.element.isWorkspace()) {
            tasks = tasks.withoutIDE();
        }
        
        report.startResolveMain();
        
        // The report brackets only this plan's own resolution; the sub-plans report separately
        // afterwards.
        this.resolveDependencies(tasks);
        
        report.endResolveMain();
        
        // Sub-plans exist only after resolveDependencies, so they must be resolved after it.
        for (BuildPlan bp : subPlans.values()) {
            bp.resolveAndConfigure(tasks);
        }
        
        // Built last, because newCDependencies asks module plans for their primary modules, which
        // resolution produces.
        ProductDeps deps = newCDependencies();
        productC.setDependencies(deps);
    }
    
    void resolveDependencies (TaskSet tasks)
                    throws DorriRiaException
    {
        // The matching Backtrace.end sits in finally, so the trace is closed even when resolution
        // throws.
        Backtrace.start("resolve dependencies", context);
        try {
            ProjectHelper phelper = component.getProjectHelper();
            
            // The context is resolved before any element lookup below uses it.
            resolveContext(phelper);
            
            // Depending on selected modules from current artifact (self).
            {
                Map<String,Product.ModuleSelectionIncludes> moduleSelections =
                                component.getModuleSelectionXml(productC.getSubKey());
            
                for (String k : moduleSelections.keySet()) {
                    Product.ModuleSelectionIncludes includes = moduleSelections.get(k);
                    
                    // The plan key pairs this plan's ArtifactKey with the selection path, so each
                    // product part gets its own module plan for each selection.
                    Object key = new Pair<ArtifactKey,String>(getKey(), k);
                    
                    // Note - mapping is for selecting a subset of deployed configurations
                    // from modules in the ModuleSelection. This is not related to
                    // configuring. We evaluate an actual configuration to a
                    // (sub)set of deployed configurations.
                    ConfMapping groupMapping = DorriRiaUtil.parseMapping(includes.groupMapping);
                    
                    // The group mapping maps this plan's actual configuration to the set of
                    // deployed configurations to take from the selected modules.
                    ConfSet groupConfs = groupMapping.evaluate(getConf());
                    
                    // A module plan that already exists for the key is treated as an internal
                    // error, not reused.
                    if (runner.buildPlans.containsKey(key))
                        throw new Error("Unexpected error, build plan exists already: "
                                        + key);
                    ModuleBuildPlan mbp = new ModuleBuildPlan(runner, key, includes.artifact);
                    report.addPlan(mbp);
                    subPlans.put(k, mbp);
                
                    mbp.setGroupConfs(groupConfs);
                    
                    for (PrdXml.Include d : includes.includes) {
                        // TODO: Properties flow into included modules?
                        
                        // TODO Validation
                        //      - only modules included
                        //      - only one module/release/version
                        //      [ certain exemptions partially allow to circumvent these
                        //        assumptions ]
                        if (!DorriRiaUtil.evaluateExpr(d.conf, getConf()))
                            continue;
                        String source = d.source;
                        
                        // Includes with source "system" or "checkedin" are not resolved and add no
                        // module.
                        if ("system".equals(source)
                         || "checkedin".equals(source))
                        {
                            continue;
                        }
                        
                        EKey dkey = context.newModuleKey(d);
                        
                        Backtrace.start("resolve dependency", dkey);
                        try {
                            final Module dmodule =
                                            (Module) resolveElement(context, source, dkey);
                            
                            // This configuration evaluates to a set of configurations in
                            // the target element. The configuration is not actual
                            // configuration selected.
                            ConfSet confs =
                                            DorriRiaUtil.evaluateMapping(d.confMapping, getConf());
                            // When the include's dependencies flag is false, everything is
                            // excluded from deep gathering; when true, nothing is.
                            Exclude exclude = d.dependencies ? Exclude.NONE : Exclude.ALL;
                            mbp.addModule(dmodule, confs, exclude);
                        }
                        finally {
                            // Closes the per-dependency trace opened with the same key, even on
                            // failure.
                            Backtrace.end(dkey);
                        }
                    }
                }
            }
            
            // Depending on components.
            {
                Map<String,PrdXml.Product> components =
                                component.getSelectedComponentsXml(productC.getSubKey());
                for (String k : components.keySet()) {
                    // Each nested product entry is read through its SelectAndMap fields: source,
                    // confMapping and artifact.
                    CmnXml.SelectAndMap d = components.get(k);
                    
                    EKey dkey = context.newElementKey(ElementType.product, d);
                    final Product delement = (Product) resolveElement(context, d.source, dkey);
                    
                    // A missing mapping falls back to ConfMapping.EMPTY before it is evaluated
                    // against this configuration.
                    ConfMapping mapping = DorriRiaUtil.parseMapping(d.confMapping, ConfMapping.EMPTY);
                    ConfSet dconf = mapping.evaluate(getConf());
                    SubKey subKey = new SubKey(dconf, d.artifact);
                    ArtifactKey cekey = new ArtifactKey(delement.key, subKey);
                    // A plan already held by the runner for this ArtifactKey is reused. Only a
                    // newly created plan is added to the report and configured.
                    BuildPlan subPlan = runner.buildPlans.get(cekey);
                    if (subPlan == null) {
                        subPlan =
                                        new ProductBuildPlan(runner,
                                                        delement.getCPart(subKey));
                        report.addPlan(subPlan);
                        report.configure(delement.key, dconf);
                    }
                    // A reused plan is still recorded under this path, so ProductDeps gets a
                    // component entry for it.
                    subPlans.put(k, subPlan);
                }
            }
        }
        finally {
            Backtrace.end(context);
        }
    }
    
    /**
     * Each sub-plan is either a ModuleBuildPlan or a ProductBuildPlan. Any other kind would fail
     * the cast in the else branch.
     */
    ProductDeps newCDependencies ()
    {
        ProductDeps r = new ProductDeps();
        
        for (String k : subPlans.keySet()) {
            BuildPlan bp = subPlans.get(k);
            if (bp instanceof ModuleBuildPlan) {
                ModuleBuildPlan mbp = (ModuleBuildPlan) bp;
                Collection<ElementC> mods = mbp.getPrimaryModules();
                
                r.addModuleSelection(new ProductDeps.ModuleSelectionDep(k, mods));
            }
            else {
                ProductBuildPlan cbp = (ProductBuildPlan) bp;
                r.addComponent(new ProductDeps.ComponentDep(k, cbp.productC));
            }
        }
        
        return r;
    }
    
    @Override
    protected void resolveBuilders (TaskSet tasks)
                    throws DorriRiaException
    {
        // Only this product's own part gets builders; sub-plans resolve their own.
        resolveBuildersForPart(productC);
    }
    
    /**
     * Note - this part assumes that its dependencies are resolved.
     */
    @Override
    protected void buildActionList_ (ActionQueue queue, TaskSet tasks)
                    throws Exception
    {
        if (!productC.element.isWorkspace()) {
            tasks = tasks.withoutIDE();
        }
        
        // Sub-plan actions are queued first, so the module and nested product outputs the assembly
        // reads come before it.
        for (BuildPlan subPlan : subPlans.values()) {
            subPlan.buildActionList(queue, tasks);
        }
        
        buildActionListForPart(queue, productC, tasks);
    }
}
