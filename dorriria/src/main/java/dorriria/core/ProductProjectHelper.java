/*
 * Walks a product's assembly description by resolving named targets into trees of refs,
 * assemblers, products, module selections and conditionals. The PRODUCT_ASSEMBLY metadata is read
 * once and cached. AssemblyVisitor drives the walk: go starts at a named target, and recurseNamed
 * stores each target's result so that a target reached again is not walked twice. Subclasses
 * override visit hooks to turn each node into a result. getBuildDependencies uses such a visitor
 * to gather every assembler reached under a sub-key's configuration.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.SubKey;
import dorriria.xml.CmnXml;
import dorriria.xml.PrdXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductProjectHelper extends ProjectHelper {
    final Product component;
    private PrdXml.DorririaProductAssembly buildXml;
    
    ProductProjectHelper(Product component) {
        super(component);
        this.component = component;
    }
    
    @Override
    public PrdXml.DorririaProductAssembly getBuildXml() throws DorriRiaException {
        // Fetched and cast on first call only; later calls return the cached assembly.
        if (buildXml == null) {
            buildXml = (PrdXml.DorririaProductAssembly) component.expectMeta(MetaType.PRODUCT_ASSEMBLY);
        }
        return buildXml;
    }
    
    public List<PrdXml.Target> getTargetsXml() throws DorriRiaException {
    	return getBuildXml().targets;
    }

    @Override
    public Iterable<? extends  CmnXml.SelectWithSource> getBuildDependencies(SubKey subKey) throws DorriRiaException {
    	// A set, so an assembler object reached more than once is kept once.
    	final Collection<CmnXml.SelectWithSource> r = new HashSet<CmnXml.SelectWithSource>(10);
    	// Built with the sub-key's configuration, which decides product and if conditions; only
    	// assembler visits are recorded and every hook returns null.
    	new AssemblyVisitor(subKey.conf) {
			@Override
			public Object visitAssembler(String path, PrdXml.Assembler assembler, Map inputs) {
				r.add(assembler);
				return null;
			}
    	}.go(subKey.artifact);
    	return r ;
    }
    
    /**
     * Linear search in declared order; the first target with an equal name wins, and an unknown
     * name throws instead of returning null.
     */
    PrdXml.Target expectTarget(String target) throws DorriRiaException {
    	for(PrdXml.Target t : getTargetsXml()) {
    		if(target.equals(t.name)) {
    			return t ;
    		}
    	}
    	throw DorriRiaException.newProblem("Bad reference, no <target> for ref: "+target); 
    }
    
    
    /**
     * Default hooks return null, so a subclass overrides only the nodes it cares about and the
     * rest add null entries to member lists.
     */
    abstract class AssemblyVisitor<R> {

    	final ConfSet configuration ;

    	AssemblyVisitor() {
    		this(null);
    	}
    	
    	AssemblyVisitor(ConfSet configuration) {
    		this.configuration = configuration ; 
    	}
    	
    	R go(String target) throws DorriRiaException {
    		return recurseNamed(target);
    	}
    	
    	R visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
    		return null;
    	}

    	R visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelection) throws DorriRiaException {
    		return null ; 
    	}
    	
    	R visitAssembler(String path, PrdXml.Assembler assembler, Map<String, R> inputs) throws DorriRiaException {
    		return null;
    	}

    	R visitGroup(String path, PrdXml.AssemblyGroup group, List<R> members) throws DorriRiaException {
    		return null;
    	}
        
        
        /**
         * Results by target name, one map per visitor; containsKey is tested, so a cached null
         * result is also reused. A name is stored only after its walk returns.
         */
        Map<String,R> norecurse = new HashMap<String,R>();

        R recurseNamed(String name) throws DorriRiaException {
            if (norecurse.containsKey(name)) {
                return norecurse.get(name);
            }
        	R r = recurseGroup(name, expectTarget(name));
            norecurse.put(name, r);
            return r ;
        }
        
        
        /**
         * One-member groups pass their path through; otherwise member index i is appended, e.g.
         * path "dist" and i 2 give "dist_2".
         */
        private String subpath(int size, String path, int i) {
            if(size == 1) {
                return path ;
            }
            return path+"_"+i ;
        }

    	R recurseGroup(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
        	return visitGroup(path, group, recurseGroupMembers(path, group));
        }
        
        List<R> recurseGroupMembers(String path, PrdXml.AssemblyGroup group) throws DorriRiaException {
            // i counts members in declaration order. Refs consume indices without using paths, so
            // with one ref the first assembler gets "_1". A product with a false condition still
            // consumes its index, which keeps later suffixes stable.
            int size = group.count();
        	List<R> r = new ArrayList<R>(size) ;
            int i = 0 ;
        	if(group.ref != null) {
                ++i ;
        		r.add(recurseNamed(group.ref)); 
        	}
            for(PrdXml.Ref ref : group.refs) {
                ++i ;
                r.add(recurseNamed(ref.name));
            }
            for(PrdXml.Assembler assembler : group.assemblers) { 
                String path2 = subpath(size, path, i++);
                r.add(visitAssembler(path2, assembler, recurseInputs(path2, assembler.inputList)));
            }
        	for(PrdXml.Product c : group.products) {
                // Products whose conf expression is false add nothing to the list, not even null.
                if(DorriRiaUtil.evaluateExpr(c.conf, configuration)) {
                    r.add(visitProduct(subpath(size, path, i), c));
                }
                ++i ;
        	}
            for(PrdXml.ModuleSelection ms : group.moduleSelections) {
                r.add(visitModuleSelection(subpath(size, path, i++), ms));
            }
        	for(PrdXml.If if_ : group.ifs) {
                String path2 = subpath(size, path, i++);
                r.add(recurseIf(path2, if_));
        	}
        	return r ;
        }
        
        Map<String,R> recurseInputs(String path, List<PrdXml.Input> inputs) throws DorriRiaException {
        	Map<String,R> r = new LinkedHashMap<String,R>(inputs.size());
        	for(PrdXml.Input i : inputs) {
        		String path2 = i.appendToPath(path);
        		R value = recurseGroup(path2, i);
        		// The "anonymous" label is only for the message; the key stays i.name, so a second
        		// unnamed input hits the null key and throws.
        		String name = i.name == null ? "anonymous" : i.name ;
        		if(r.containsKey(i.name)) {
        			throw DorriRiaException.newProblem("Multiple inputs must have distinct names: "+name);
        		}
				r.put(i.name, value);
        	}
        	return r ;
        }
        
        /**
         * With a false condition the else group is walked even when it has no members; a missing
         * else is visited as a group without members.
         */
        R recurseIf(String path, PrdXml.If if_) throws DorriRiaException {
        	// Only the chosen branch is walked, so nothing in the other branch reaches the
        	// visitor.
        	if(DorriRiaUtil.evaluateExpr(if_.cond, configuration)) {
        		return recurseGroup(path, if_.then);
        	} 
        	return if_.else_ == null ? visitGroup(path, null, new ArrayList<R>()) : recurseGroup(path, if_.else_); 
        }
        
    }
}
