/*
 * Checks exclude rules against element keys by org, name, tag, branch and revision, and how
 * excludes combine. TAGGED is a tagged release key and TRUNK a trunk revision key; excludes()
 * builds a one-rule exclude and matches it.
 */
package dorriria.core.impl;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ExcludeTest {

    private static final EKey TAGGED = EKey.newTagged(null, "release", "acme", "core.api", "1.2");
    private static final EKey TRUNK = new EKey(null, "project", "acme", "core", Version.newRevision("42"));

    private static boolean excludes(String org, String name, String tag, String branch, String revision, EKey key) {
        return Exclude.newExclude(new Exclude.Rule(org, name, tag, branch, revision)).match(key);
    }

    @Test
    public void patternsAreGlobsOverTheWholeName() {
        // A pattern must cover the whole name, so "core" misses "core.api" while "core*" hits it.
        assertTrue(excludes("acme", "core*", null, null, null, TAGGED));
        assertFalse(excludes("acme", "core", null, null, null, TAGGED));
        assertFalse(excludes(null, "core?api", null, null, null, TAGGED));
        assertTrue(excludes(null, "core.api", null, null, null, TAGGED));
        // A leading "!" negates the pattern and surrounding blanks are ignored: " !other" matches
        // org acme.
        assertFalse(excludes(null, "!core*", null, null, null, TAGGED));
        assertTrue(excludes(" !other", null, null, null, null, TAGGED));
    }

    @Test
    public void tagsAndRevisionsAreMatchedApart() {
        // For a tagged key only the tag pattern decides; the branch and revision "x" are ignored.
        assertTrue(excludes(null, null, "1.*", "x", "x", TAGGED));
        assertFalse(excludes(null, null, "2.*", null, null, TAGGED));
        // For a trunk key the branch and revision decide and the tag "x" is ignored. The branch
        // "branches" does not match trunk.
        assertTrue(excludes(null, null, "x", "trunk", "4*", TRUNK));
        assertFalse(excludes(null, null, null, "branches", null, TRUNK));
    }

    @Test
    public void combiningKeepsAllAndDropsNone() {
        Exclude a = Exclude.newExclude(new Exclude.Rule(null, "core", null, null, null));
        Exclude b = Exclude.newExclude(new Exclude.Rule(null, "core.api", null, null, null));
        // NONE leaves the other exclude unchanged and ALL absorbs it. Two rules combined match a
        // key if either rule does.
        assertSame(a, Exclude.combine(Exclude.NONE, a));
        assertSame(Exclude.ALL, Exclude.combine(a, Exclude.ALL));
        Exclude ab = Exclude.combine(a, b);
        assertTrue(ab.match(TAGGED) && ab.match(TRUNK));
        assertFalse(Exclude.NONE.match(TRUNK));
    }
}
