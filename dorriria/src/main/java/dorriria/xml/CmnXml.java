/*
 * Holds the Simple XML bindings shared by the descriptor formats, plus one serializer that they
 * all use. The serializer is built on first use with hyphenated names and a tree strategy.
 * toString renders any subclass as XML through it. The selection types form a chain, BasicSelect
 * to SelectWithSource to SelectAndMap, Using and Builder, where subclasses override tag, id and
 * ref lookups. DorriRiaRoot holds the version attribute and the repository and using lists of root
 * documents, while a separate parsed version is set by callers.
 */
package dorriria.xml;

import dorriria.version.DorriRiaVersion;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Style;

public class CmnXml {
    
    public interface Version {
        String getTag();
        String getBranch();
        String getRevision();
    }

    /**
     * Built once by getSerializer and then shared by every caller.
     */
    private static Serializer serializer;

    public static class Repository extends CmnXml implements Version {
        @Attribute
        public String name;

        @Attribute(required=false)
        public String ref;

        @Attribute(required=false)
        public String type;

        @Attribute(required=false)
        public String url;

        @Attribute(required=false)
        public String org;

        @Attribute(required=false)
        public String branch;

        @Attribute(required=false)
        public String revision;

        @Attribute(required=false)
        public String tag;

        public String getBranch() {
            return branch;
        }

        public String getRevision() {
            return revision;
        }

        public String getTag() {
            return tag;
        }
    }

    public static class Using extends SelectWithSource {
        enum Context {
            main,
            build
        }

        /**
         * Stays main when the attribute is absent, so isBuild is true only for an explicit build
         * context.
         */
        @Attribute(required=false)
        public Context context = Context.main;
    

        public boolean isBuild() {
            return this.context == Context.build;
        }  
        
    }

    public static Serializer getSerializer() {
        if (serializer == null) {
		    // HyphenStyle writes camel-case names hyphenated, e.g. scopeMapping as scope-mapping
		    // and dorririaVersion as dorriria-version, the attribute DorriRiaVersion.readVersion
		    // looks for.
		    Style style = new org.simpleframework.xml.stream.HyphenStyle();
			Format format = new org.simpleframework.xml.stream.Format(style);                        
			// TreeStrategy records class and array length under these two attribute names when the
			// declared type does not fix them.
			Strategy strategy = new org.simpleframework.xml.strategy.TreeStrategy("__class__", "__length__");
			serializer = new Persister(strategy, format);
        }
		return serializer;
	}

    public static class Configuration extends CmnXml {

        @Attribute
        public String name;

        @Attribute(required=false)
        public boolean alias = false;

        @Attribute(required=false)
        public String includes;

    }

    public static void serialize(Writer w, DorriRiaRoot obj) throws Exception {

		Serializer serializer = getSerializer();

		serializer.write(obj, w);

	}

    public String toString() {
        try {
            return writeString(getSerializer(), this);
        } catch (Exception ex) {
            // Failures are folded into the returned text with a leading "?" instead of being
            // thrown.
            return "?"+ex.getMessage();
        }
    }

    /** Writes from root.*/
    public static String writeString(Serializer serializer, Object obj) throws Exception {
        StringWriter sw = new StringWriter();
        serializer.write(obj, sw);
        return sw.toString();
    }

    public static class BasicSelect extends CmnXml implements Version {
		@Attribute(required=false)
		public String org;
			
		@Attribute(required=false)
		public String name;
		
		@Attribute(required=false)
		public String branch;
		
		@Attribute(required=false)
		public String revision;		
		
		@Attribute(required=false)
		public String tag;
		
		public boolean specifiesVersion() {
			// Through the overridden getTag, a SelectWithSource with only the deprecated version
			// attribute also counts as specifying a version.
			return hasTag() || hasRevision();
		}

		public boolean hasRevision() {
			// True as soon as branch alone is set, even with no revision.
			return branch != null || revision != null;
		}
		
		public boolean hasTag() {
			return getTag() != null;
		}

        public String getBranch() {
            return branch;
        }

        public String getRevision() {
            return revision;
        }

        public String getTag() {
            return tag;
        }
	}

    public static class SelectWithSource extends BasicSelect {
        @Attribute(required=false)
		public String source;

        @Deprecated
        @Attribute(required=false)
        public String version;

        @Override
        public String getTag() {
            // The deprecated version attribute is used only when tag is absent.
            return tag==null?version:tag;
            
        }

        /**
         * Plain selections are never references; Builder overrides this and getId.
         */
        public boolean isRefId() {
            return false;
        }

        public String getId() {
            return null;
        }
    }

    public static class SelectAndMap extends SelectWithSource {

		// all wildcards
		@Attribute(required=false)
		public String artifact;
		
		@Attribute(required=false)
		public String scope;
		
		@Attribute(required=false)
		public String conf;

        @Attribute(required=false)
        public String scopeMapping;

        @Attribute(required=false)
        public String confMapping;

	}

    public abstract static class DorriRiaRoot extends CmnXml {

        /**
         * Parsed version kept apart from the dorririaVersion attribute text; a caller sets it and
         * nothing here keeps the two in sync.
         */
        private DorriRiaVersion dorririaVersion_;

        public DorriRiaVersion getDorriRiaVersion() {
            return dorririaVersion_;
        }

        public void setDorriRiaVersion(DorriRiaVersion v) {
            dorririaVersion_ = v;            
        }

        @Attribute
        public String dorririaVersion;

        /**
         * A wrapper element is written around repository entries.
         */
        @ElementList(empty=false, required=false)
        public List<Repository> repositories;

        /**
         * Inline, so using entries sit directly under the root with no wrapper element.
         */
        @ElementList(empty=false, required=false, inline=true)
        public List<Using> usings;

    }

    public abstract static class DorriRiaElement extends DorriRiaRoot {
        @ElementList(required=false,empty=false)
        public List<Configuration> configurations;
    }

    public static class Value extends CmnXml {
        @Attribute(required=false)
        private String value;

        @Text(required=false)
        private String text;

        public Object getValue() {
            // An attribute value takes precedence over element text when both are present.
            return value != null ? value : text;
        }

    }

    public static class Property extends Value {
        @Attribute
        public String key;

        @Attribute(required=false)
        public String conf;


    }

    public static class Builder extends SelectWithSource  {

        @Attribute(required=false)
        public String id;

        @Attribute(required=false)
        public String refid;

        @Attribute(required=false)
        public Boolean intermediate;

        @ElementList(empty=false, required=false, inline=true)
        public List<Property> propertiesList;

        public boolean isRefId() {
            // True whenever refid is set, whatever id holds.
            return refid != null;
        }

        public String getId() {
            return id;
        }
    }

}
