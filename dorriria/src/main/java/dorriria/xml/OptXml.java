/*
 * Maps the release options XML file onto objects with the Simple XML framework. deserialize reads
 * the whole file into a DorriRiaReleaseOptions that holds named options, repositories and a tree
 * of select elements. Select.clone(b) merges two selects attribute by attribute, with b taking
 * precedence, which is how a nested select can take over the attributes of its enclosing one.
 */
package dorriria.xml;

import dorriria.api.common.ElementType;
import dorriria.util.ObjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The options file of the release runner.
 */
public class OptXml {

    /**
     * The root element must carry this name for the serializer to read the file.
     */
    @Root(name="dorriria-release-options")
    public static class DorriRiaReleaseOptions extends CmnXml {

        /**
         * Merged as if given on the command line.
         */
        @ElementMap(entry="option", key="name", value="value", attribute=true, required=false)
        public Map<String, String> options = new LinkedHashMap<String, String>();

        @ElementList(required=false)
        public List<CmnXml.Repository> repositories = new ArrayList<CmnXml.Repository>();

        @ElementList(entry="select", inline=true, required=false)
        public List<Select> selects = new ArrayList<Select>();
    }

    /**
     * Selects elements; a nested select inherits the attributes it does not set.
     */
    public static class Select extends CmnXml.SelectWithSource {

        @Attribute(required=false)
        public ElementType elementType;

        @Attribute(required=false)
        public String confs;

        @Attribute(required=false)
        public String artifact;

        @ElementList(entry="select", inline=true, required=false)
        public List<Select> subSelects = new ArrayList<Select>();

        /**
         * @return a copy of this select in which the attributes that b sets replace this one's
         */
        public Select clone(Select b) {
            // The new Select starts with an empty subSelects list, and nothing is copied into it,
            // so the result has no nested selects.
            Select r = new Select();
            // A null attribute in b falls back to this one's value: if this has artifact "jar" and
            // b none, the result has "jar"; if this has confs "compile" and b "test", it has
            // "test".
            r.elementType = ObjectUtil.coalesce(b.elementType, elementType);
            r.org = ObjectUtil.coalesce(b.org, org);
            r.name = ObjectUtil.coalesce(b.name, name);
            r.branch = ObjectUtil.coalesce(b.branch, branch);
            r.revision = ObjectUtil.coalesce(b.revision, revision);
            // The tag is read through getTag() rather than the field, unlike the other inherited
            // attributes.
            r.tag = ObjectUtil.coalesce(b.getTag(), getTag());
            r.confs = ObjectUtil.coalesce(b.confs, confs);
            r.artifact = ObjectUtil.coalesce(b.artifact, artifact);
            r.source = ObjectUtil.coalesce(b.source, source);
            return r;
        }
    }

    public static DorriRiaReleaseOptions deserialize(File file) throws Exception {
        // Fails with an exception from the serializer when the file is missing or does not match
        // the annotated classes.
        return CmnXml.getSerializer().read(DorriRiaReleaseOptions.class, file);
    }
}
