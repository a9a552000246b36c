/*
 * Decides whether a dependency key is excluded: an Exclude holds rules, and a key is excluded when
 * any rule matches it. Each rule holds five glob patterns, for org, name, tag, branch and
 * revision, which are compiled into anchored regular expressions that may be negated. Rules come
 * from XML select entries or are built directly. combine merges two rule lists and takes shortcuts
 * for the shared NONE and ALL instances, which it compares by identity.
 */
package dorriria.core.impl;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Exclude {

    /**
     * Shared empty instance; the factories return this exact object when they are given no rules,
     * and combine recognises it by identity.
     */
    public static final Exclude NONE = new Exclude(CollectionUtil.EMPTY_LIST);
    /**
     * Matches every key, because each pattern of Rule.ALL comes from null and so compiles to the
     * match-anything glob.
     */
    public static final Exclude ALL = newExclude(Rule.ALL);
    private final Collection<Rule> rules;

    public static Exclude newExclude(final List<CmnXml.SelectWithSource> xml) {
        if (xml.size() == 0) {
            return NONE;
        } else {
            Collection<Rule> r = new ArrayList<Rule>(xml.size());
            for (CmnXml.SelectWithSource x : xml) {
                r.add(new Rule(x));
            }
            return new Exclude(r);
        }
    }
    public static Exclude newExclude(final Rule... rules) {
        if (rules.length == 0) {
            return NONE;
        } else {
            return new Exclude(CollectionUtil.newImmutableList(rules));
        }
    }
    /**
     * Compares by identity, so only the shared ALL and NONE constants take the shortcuts; any
     * other Exclude is merged, even one with no rules. The merged result holds a's rules followed
     * by b's.
     */
    public static Exclude combine(Exclude a, Exclude b) {
        if (a == ALL || b == ALL) {
            return Exclude.ALL;
        } else if (a == NONE) {
            return b;
        } else if (b == NONE) {
            return a;
        } else {
            List<Rule> l = new ArrayList<Rule>(a.rules.size() + b.rules.size());
            l.addAll(a.rules);
            l.addAll(b.rules);
            return new Exclude(l);
        }

    }

    private Exclude(Collection<Rule> rules) {
        this.rules = rules;
    }

    /**
     * Returns true as soon as one rule matches; an Exclude with no rules matches nothing.
     */
    public boolean match(EKey key) {
        for (Rule r : rules) {
            if (r.match(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return StringUtil.join("\n", rules);
    }

    public static class Rule {

        private static final Rule ALL = new Rule(null, null, null, null, null);
        final Pattern org;
        final Pattern name;
        final Pattern tag;
        final Pattern branch;
        final Pattern revision;

        public Rule(String org, String name, String tag, String branch, String revision) {
            this.org = Pattern.compile(org);
            this.name = Pattern.compile(name);
            this.tag = Pattern.compile(tag);
            this.branch = Pattern.compile(branch);
            this.revision = Pattern.compile(revision);
        }

        private Rule(CmnXml.SelectWithSource pattern) {
            this(pattern.org, pattern.name, pattern.getTag(), pattern.branch, pattern.revision);
        }

        /**
         * Every tested pattern must match. A tag version is tested only against the tag pattern,
         * and a branch version only against the branch and revision patterns, so a tag pattern
         * never restricts branch versions and the reverse.
         */
        private boolean match(EKey key) {
            if (!org.matches(key.org)) {
                return false;
            }
            if (!name.matches(key.name)) {
                return false;
            }
            Version v = key.version;
            if (v.isTag()) {
                if (!tag.matches(v.getTag())) {
                    return false;
                }
            } else {
                if (!branch.matches(v.getBranch())) {
                    return false;
                }
                if (!revision.matches(v.getRevision())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "org=/" + org + "/  "
                    + "name=/" + name + "/  "
                    + "tag=/" + tag + "/  "
                    + "branch=/" + branch + "/  "
                    + "revision=/" + revision + "/";
        }
    }

    private static class Pattern {

        /**
         * This is the same result compile returns for null, so a field left null in a rule accepts
         * any value.
         */
        public static final Pattern ALL = compile("*");
        private final java.util.regex.Pattern regexp;
        private final boolean negative;

        private Pattern(boolean negative, java.util.regex.Pattern regexp) {
            this.regexp = regexp;
            this.negative = negative;
        }

        /**
         * Uses Matcher.matches, so the regex must cover the whole string: the glob "1.*" accepts
         * "1.2" but not "v1.2".
         */
        public boolean matches(String s) {
            boolean r = regexp.matcher(s).matches();
            if (negative) {
                r = !r;
            }
            return r;
        }

        /**
         * Glob syntax: "*" matches any run of characters, all else is literal, and a leading "!"
         * inverts the result. For example "!1.*" compiles to "1\..*" negated.
         */
        public static Pattern compile(String pattern) {
            if (pattern == null) {
                return ALL;
            } else {
                // Surrounding spaces are dropped before the "!" check, so " !abc " is read as a
                // negated "abc".
                pattern = pattern.trim();
                boolean negative = pattern.startsWith("!");
                if (negative) {
                    pattern = pattern.substring(1);
                }
                // Regex characters are escaped before stars are expanded, so the "." in the ".*"
                // added here is not escaped again.
                String regex = pattern.replaceAll("[\\\\.\\[\\]{}()+?^$|]", "\\\\$0").replaceAll("\\*", ".*");
                return new Pattern(negative, java.util.regex.Pattern.compile(regex));
            }
        }

        @Override
        public String toString() {
            return (negative ? "!" : "") + regexp.pattern();
        }
    }
}
