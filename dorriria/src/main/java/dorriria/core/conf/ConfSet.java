/*
 * Sorted set of configuration names, also usable as a ConfExpr that holds when the input contains
 * every one of its names. It serializes to a JSON array and renders as comma-, hyphen- or
 * "_default"-style names for text, directories and file suffixes. Builder collects names in a
 * HashSet that the Set constructor copies into a TreeSet.
 */
package dorriria.core.conf;

import dorriria.api.common.IConfiguration;
import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class ConfSet implements IConfiguration, ConfExpr {

    public static final ConfSet EMPTY = new ConfSet(CollectionUtil.EMPTY_SET);

    private final SortedSet<String> vals;

    public ConfSet(Set<String> vals) {
        // Copies into a TreeSet so iteration, toString and JSON output are in sorted order.
        this(new TreeSet<String>(vals));
    }

    /**
     * Stores the given set as is, without copying.
     */
    public ConfSet(SortedSet<String> vals) {
        this.vals = vals;
    }

    public boolean isEmpty() {
        if (vals.size() == 0)
            return true;
        return false;
    }

    @Override
    public boolean includes(String conf) {
        return vals.contains(conf);
    }

    public boolean includesAll(ConfSet cs) {
        return vals.containsAll(cs.vals);
    }

    @Override
    public boolean evaluate(ConfSet input) {
        // Example: {a,b} is true for input {a,b,c} and false for {a}; EMPTY is true for any input.
        return input.includesAll(this);
    }

    @Override
    public String toString() {
        return StringUtil.join(",", vals.toArray());
    }

    @Override
    public int hashCode() {
        return vals.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        ConfSet b = (ConfSet) obj;
        return vals.equals(b.vals);
    }

    /**
     * Single use: build hands over the set and nulls the field, so any later add fails.
     */
    public static class Builder {

        private Set<String> vals = new HashSet<String>();

        public Builder add(String v) {
            vals.add(v);
            return this;
        }

        public void addAll(Iterable<String> ss) {
            for (String s : ss)
                add(s);
        }

        public Builder addAll(Collection<String> values) {
            vals.addAll(values);
            return this;
        }

        public void addAll(ConfSet confs) {
            vals.addAll(confs.vals);
        }

        public ConfSet build() {
            Set<String> vals = this.vals;
            this.vals = null;
            return new ConfSet(vals);
        }

    }

    @Override
    public Collection<String> asCollection() {
        return vals;
    }

    @Override
    public String asDirectoryName() {
        // Example: {} gives "_default" and {a,b} gives "a-b".
        if (vals.size() == 0)
            return "_default";
        return StringUtil.join("-", vals.toArray());
    }

    public String asFileTrailingPart() {
        SortedSet vs = new TreeSet(vals);
        // Unlike asDirectoryName, an empty set yields "" so nothing is appended to a file name.
        if (vs.size() == 0)
            return "";
        return StringUtil.join("-", vs.toArray());
    }

    public String asJson() {
        return JSONValue.toJSONString(new ArrayList<String>(vals));
    }

    public static ConfSet fromJson(String json) throws IOException {
        try {
            // A JSON "null" parses to null and yields an empty set; a parse error becomes an
            // IOException.
            List<String> vals = (List<String>) JSONValue.parseWithException(json);
            SortedSet<String> vs = new TreeSet<String>();
            if (vals != null)
                for (String s : vals)
                    vs.add(s);
            return new ConfSet(vs);
        } catch (ParseException e) {
            throw new IOException("Could not parse JSON: " + e.getMessage());
        }
    }

}
