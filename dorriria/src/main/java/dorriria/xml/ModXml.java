/*
 * Binds module-level documents with Simple XML. These are a module descriptor with dependencies, a
 * module build listing builders, and a build plugin declaring the classes it provides. Each root
 * type extends a CmnXml root, so all share the version attribute and the repository and using
 * lists. Only DorririaModule also carries configurations.
 */
package dorriria.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ModXml {
    
    @Root
    public static class DorririaModule extends CmnXml.DorriRiaElement {

        /**
         * Required, so a module document without a dependencies element fails to read.
         */
        @Element
        public Dependencies dependencies;
    }

    public static class Dependencies extends CmnXml {
        @ElementList(empty=false, required=false, inline=true)
        public List<Dependency> list;
        
        @ElementList(empty=false, required=false, inline=true)
        public List<CheckedIn> checkedIns;
        
        /**
         * Inside ModXml the simple name System refers to the nested class below, not
         * java.lang.System.
         */
        @ElementList(empty=false, required=false, inline=true)
        public List<System> systems;

    }

    public static class Dependency extends CmnXml.SelectAndMap {
        @Attribute(required=false)
        public boolean subsumed = false;

        /**
         * Each exclusion is read from an inline element named exclude.
         */
        @ElementList(entry="exclude",required=false, empty=false, inline=true)
		public List<CmnXml.SelectWithSource> excludes;

    }

    public static class CheckedIn extends CmnXml {
		@Attribute
		public String type;
		
		@Attribute(required=false)
		public String scope;
		
        @Attribute(required=false)
		public String conf ;
		
		@Attribute
		public String name;
    }

    public static class System extends CmnXml {
        @Attribute(required=false)
        public String scope;
        
		@Attribute(required=false)
		public String conf;
		
		@Attribute(required=false)
		public String tag;
		
		@Attribute
		public String name;

		//<system name="jrockit" tag="r28.2" conf="default"/>
		
    }

    @Root
    public static class DorririaModuleBuild extends CmnXml.DorriRiaRoot {        

        @ElementList(empty=false,required=false)
        public List<CmnXml.Builder> builders;

    }    

    @Root
    public static class DorririaBuildPlugin extends CmnXml.DorriRiaRoot {

        @Element(required=false)
        public DeclareBuilder declareBuilder;

        @Element(required=false,name="declare-assembler")
        public Declare declareAssembler;

        @Element(required=false,name="declare-repository-provider")
        public Declare declareRepositoryProvider;

        @Element(required=false,name="declare-compatability")
        public Declare declareCompatability;

        /**
         * Each of these checks is true only when its declaration element was present in the
         * document.
         */
        public boolean isBuilder() {
            return declareBuilder != null;
        }
        
        public boolean isAssembler() {
            return declareAssembler != null;
        }

        public boolean isRepositoryProvider() {
            return declareRepositoryProvider != null;
        }

        public boolean isCompatability() {
            return declareCompatability != null;
        }
    }

    public static class Declare extends CmnXml {

        /**
         * The XML attribute name class is mapped onto class_ because class is a Java keyword.
         */
        @Attribute(name="class")
        public String class_;        

    }

    public static class DeclareBuilder extends Declare {

        @ElementList(empty=false, required=false, inline=true)
        public List<Input> inputs;

        @ElementList(empty=false, required=false, inline=true)
        public List<Output> outputs;

    }

    public static class Input extends CmnXml {

        /** Only specify name, or artifact */

        @Attribute(required=false)
        public String name;

        @Attribute(required=false)
        public String artifact;

    }

    public static class Output extends CmnXml {

        /** Only specify artifact */

        @Attribute
        public String artifact;


    }
}
