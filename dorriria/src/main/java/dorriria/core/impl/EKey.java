/*
 * Identifier of a product or module built from type, universe, org, name and Version, all held in
 * final fields. Factories create working-copy, revision, tagged and unversioned keys, and the with
 * methods return altered copies. Working keys come from a project directory named org-name, and
 * fullname rebuilds that org-name form. asLibraryPath uses the same form to name the library
 * subdirectory. Equality and hashing cover all five fields.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.base.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

/**
 * module or product key
 *
 */
public class EKey implements IElementKey {

    /**
     * UNIVERSE_PROJECT is the universe set by working keys and by asWorking.
     */
    public static final String UNIVERSE_PROJECT = "project";
    public static final String UNIVERSE_RELEASE = "release";

    /**
     * The element type, e.g. product or module.
     */
    public final ElementType type;

    /**
     * Namespace for projects. Known values are
     * "project" (meaning org and name fields refer to a checked out directory), and
     * "release".
     */
    public final String universe;

    /** Organization name */
    public final String org;

    /** Project name */
    public final String name;

    /**
     * Null for keys from newUnversioned. withRevision, asWorking and asLibraryPath dereference it,
     * so they need a versioned key.
     */
    public final Version version;

    public static EKey newWorkingKey(ElementType type, File projectDir) throws DorriRiaException {
        // Without a branch argument, the working key uses the branch text "[any]".
        return newWorkingKey(type, projectDir, "[any]");
    }

    public static EKey newWorkingKey(ElementType type, File projectDir, String branch) throws DorriRiaException {
        // A null type is detected from the directory's meta declarations, which throws if none is
        // present.
        if (type==null) {
            type = DorriRiaUtil.determineElementType(projectDir);
        }
        // Only the directory's own name is used, with revision "working".
        return newWorkingKey(type, projectDir.getName(), branch, "working");
    }

    private static EKey newWorkingKey(ElementType type, String org_name, String branch, String revision) throws DorriRiaException {
        // The name must split on "-" into exactly two parts. "acme-tools" gives org acme and name
        // tools, while "acme-big-tools" (three parts) and "acme" (one part) are rejected, so
        // neither part can contain a hyphen.
        String[] ss = org_name.split("-");
        if (ss.length!=2) {
            throw DorriRiaException.newProblem("Expected form of dorriria project directories is [org]-[name], got: " + org_name);
        }
        return newRevision(type, UNIVERSE_PROJECT, ss[0], ss[1], branch, revision);
    }

    public static EKey newRevision(ElementType type, String universe, String org, String name, String branch, String revision) throws DorriRiaException {
        return new EKey(type, universe, org, name, Version.newRevision(branch, revision));
    }

    public static EKey newTagged(ElementType type, String universe, String org, String name, String version) {
        return new EKey(type, universe, org, name, Version.newTag(version));
    }

    /**
     * Type and version stay null, so such a key cannot build a library path.
     */
    public static EKey newUnversioned(String universe, String org, String name) {
        return new EKey(null, universe, org, name, null);
    }

    public EKey(ElementType type, String universe, String org, String name, Version version) {
        this.type = type;
        this.universe = universe;
        this.org = org;
        this.name = name;
        this.version = version;
    }

    public EKey withOrg(String newOrg) {
        return new EKey(type, universe, newOrg, name, version);
    }

    public EKey withVersion(Version version) {
        return new EKey(type, universe, org, name, version);
    }

    public EKey withTag(String tag) {
        return withVersion(Version.newTag(tag));
    }

    public EKey withRevision(String revision) {
        return withVersion(version.withRevision(revision));
    }

    public EKey withType(ElementType type) {
        return new EKey(type, universe, org, name, version);
    }

    /**
     * Same org-name text as fullname, the directory form that newWorkingKey parses back.
     */
    public String getDefaultWorkspaceName() {
        return org + "-" + name;
    }

    /**
     * Moves the key into the project universe and asks its version for revision "working", the
     * revision that newWorkingKey also uses.
     */
    public EKey asWorking() {
        return new EKey(type, UNIVERSE_PROJECT, org, name, version.withRevision("working"));
    }

    public String fullname() {
        return org + "-" + name;
    }

    /**
     * For org acme and name tools, this gives "acme-tools", plus "-" and the version's string form
     * when a version is set. fullnameAndVersionAndUniverse then adds "project/" or another
     * universe prefix when a universe is set.
     */
    public String fullnameAndVersion() {
        String r = fullname();
        if (version!=null) {
            r += "-" + version;
        }
        return r;
    }

    public String fullnameAndVersionAndUniverse() {
        String r = fullnameAndVersion();
        if (universe!=null) {
            r = universe + "/" + r;
        }
        return r;
    }

    /**
     * The type text goes through StringUtil.rpad before the full name; a null type prints as
     * "null".
     */
    public String toString() {
        return StringUtil.rpad(9, type + "") + " " + fullnameAndVersionAndUniverse();
    }

    public File getSubDirectory(File libraryDir) {
        return new File(libraryDir, asLibraryPath());
    }

    /**
     * A tag "1.0" maps to "acme-tools/1.0/", trunk to "acme-tools/trunk/<revision>/", and anything
     * else to "acme-tools/branches/<branch>/<revision>/". Each path ends in a slash, and
     * getSubDirectory resolves it under the library directory.
     */
    public String asLibraryPath() {
        if (version.isTag()) {
            return fullname() + "/" + version.getTag() + "/";
        } else if (version.isTrunk()) {
            return fullname() + "/trunk/" + version.getRevision() + "/";
        } else {
            return fullname() + "/branches/" + version.getBranch() + "/" + version.getRevision() + "/";
        }
    }

    /**
     * Sum of the five field hashes that equals also compares, so equal keys hash alike.
     */
    public int hashCode() {
        return ObjectUtil.hashOf(type) +
               ObjectUtil.hashOf(universe) +
               ObjectUtil.hashOf(org) +
               ObjectUtil.hashOf(name) +
               ObjectUtil.hashOf(version);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof EKey)) {
            return false;
        }
        EKey b = (EKey) obj;
        if (
                ObjectUtil.areEqual(type, b.type) &&
                ObjectUtil.areEqual(universe, b.universe) &&
                ObjectUtil.areEqual(org, b.org) &&
                ObjectUtil.areEqual(name, b.name) &&
                ObjectUtil.areEqual(version, b.version)
        ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getOrg() {
        return org;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public IVersion getVersion() {
        return version;
    }
}
