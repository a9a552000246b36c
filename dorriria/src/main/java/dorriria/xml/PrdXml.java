/*
 * Binds product documents with Simple XML: a product descriptor listing artifacts and
 * configurations, and a product assembly made of named targets. Targets and branches of if
 * elements are assembly groups. Such a group can nest refs, assemblers, products, module
 * selections and further conditionals, and count() totals those entries. Assembler inputs are
 * themselves assembly groups, so the structure can recurse to any depth.
 */
package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class PrdXml {
    
    @Root
    public static class DorririaProduct extends CmnXml.DorriRiaElement {
        @ElementList(inline=true, required=false, empty=false)
        public List<Artifact> artifacts;
    }

    @Root
    public static class DorririaProductAssembly extends CmnXml.DorriRiaRoot {
        @ElementList(inline=true, required=false, empty=false)
        public List<Target> targets;
    }

    public static class Artifact extends CmnXml {
        @Attribute
        public String name;

        @Attribute(required=false)
        public String prefix;

        @Attribute(required=false)
        public String suffix;

        @Attribute(required=false)
        public String pattern;
    }

    public static class AssemblyGroup extends CmnXml {

        @Attribute(required=false)
        public String ref;

        /**
         * Starts as an empty list, which count relies on since it calls refs.size() without a null
         * check.
         */
        @ElementList(empty=false, required=false, inline=true)
        public List<Ref> refs = new ArrayList<Ref>(0);

        @ElementList(empty=false, required=false, inline=true)
        public List<Assembler> assemblers;

        @ElementList(empty=false, required=false, inline=true, entry="product")
        public List<Product> products;

        @ElementList(empty=false, required=false, inline=true)
        public List<ModuleSelection> moduleSelections;

        @ElementList(empty=false, required=false, inline=true, entry="if")
        public List<If> ifs;

        public int count() {
            // Sums one for ref plus the size of each list, treating null lists as empty: ref set,
            // two refs and one product gives 1+2+1 = 4.
            return (ref==null ? 0 : 1)+
                refs.size() +
                (assemblers==null ? 0 : assemblers.size())+
                (products==null ? 0 : products.size())+
                (moduleSelections==null ? 0 : moduleSelections.size())+
                (ifs==null ? 0 : ifs.size());
        }
    }

    public static class Target extends AssemblyGroup  {
      
        /**
         * Unlike the inherited fields, the target name is required.
         */
        @Attribute
        public String name;

        @Attribute(required=false)
        public String artifact;

    }

    public static class ModuleSelection extends CmnXml {

        @Attribute
        public String artifact;

        @Attribute(required=false)
        public String confMapping;

        @Element(required=false)
        public OurModule ourModule;

        /**
         * Entry names here are capitalized, so elements must be written as Include and Exclude.
         */
        @ElementList(entry="Include", required=false, empty=false, inline=true)
        public List<Include> includes;

        @ElementList(entry="Exclude", required=false, empty=false, inline=true)
        public List<CmnXml.SelectWithSource> excludes;

    }

    public static class Product extends CmnXml.SelectAndMap {

    }

    public static class OurModule extends CmnXml {

        @Attribute(required=false)
        public String conf;

        @Attribute(required=false)
        public String confMapping;

        /**
         * Defaults to true, so dependencies are included unless the attribute says false.
         */
        @Attribute(required=false)
        public boolean dependencies = true;
    }

    public static class Include extends CmnXml.SelectAndMap {
        @Attribute(required=false)
        public boolean dependencies = true;
    }

    public static class Ref extends CmnXml {

        @Attribute
        public String name;    

    }

    public static class If extends CmnXml {

        @Attribute
        public String cond;

        /**
         * The element names then and else are mapped to fields because else is a Java keyword;
         * then is required and else_ may stay null.
         */
        @Element(name="then")
        public AssemblyGroup then;  

        @Element(required=false, name="else")
        public AssemblyGroup else_;  

    }


    public static class Assembler extends CmnXml.SelectWithSource {

        @ElementList(empty=false, required=false, inline=true)		
        public List<Input> inputList;

        @ElementList(empty=false, required=false, inline=true)
        public List<CmnXml.Property> propsList;		

    }

    /**
     * Extends AssemblyGroup, so an assembler input can hold the same nested entries as a target.
     */
    public static class Input extends AssemblyGroup {

        @Attribute(required=false)
        public String name;		

         public String appendToPath(String path) {
            // Appends the name, or "input" when it is null: "out" gives "out-lib" for name lib and
            // "out-input" with no name.
            return path + "-"+(name != null ? name : "input");                                    
        }

    }
}
