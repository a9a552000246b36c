/*
 * Checks that versions parse and print back the same, covering branches, revisions, tags and the
 * special words head and working.
 */
package dorriria.core.impl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VersionTest {

    private static void roundTrip(String s, String branch, String revision, String tag) {
        Version v = Version.fromString(s);
        assertEquals(branch, v.getBranch());
        assertEquals(revision, v.getRevision());
        assertEquals(tag, v.getTag());
        // Each string must print back unchanged after its branch, revision and tag are checked.
        assertEquals(s, v.toString());
    }

    @Test
    public void readsWhatItWrites() {
        roundTrip("branch_b1-rev_42", "b1", "42", null);
        // Without a branch prefix the branch is trunk. "head" and "working" are revisions; any
        // other string is read as a tag.
        roundTrip("rev_7", "trunk", "7", null);
        roundTrip("rev_head", "trunk", "head", null);
        roundTrip("working", "trunk", "working", null);
        roundTrip("1.0-SNAPSHOT", null, null, "1.0-SNAPSHOT");
    }

    @Test
    public void aBranchAloneIsItsHead() {
        // A branch with no revision is read as its head revision and prints with "-rev_head".
        Version v = Version.fromString("branch_b1");
        assertTrue(v.isHead());
        assertEquals("branch_b1-rev_head", v.toString());
        // A null string yields the given default, which may itself be null.
        assertEquals(Version.TRUNK_HEAD, Version.fromString(null, Version.TRUNK_HEAD));
        assertNull(Version.fromString(null, null));
    }

    @Test
    public void tagsDropTheirSubPart() {
        // withoutTagSub drops the "-2" part. withRevision turns a tag into a trunk revision that
        // prints as "rev_5".
        assertEquals("1.0", Version.newTag("1.0-2").withoutTagSub().toString());
        assertEquals("rev_5", Version.newTag("1.0").withRevision("5").toString());
    }
}
