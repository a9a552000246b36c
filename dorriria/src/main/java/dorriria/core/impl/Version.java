/*
 * Represents a module version as either a tag (branch null, with version holding the tag text) or
 * a branch revision (branch and revision both set). The factories fill an empty branch with
 * "trunk" and an empty revision with "head", and both "head" and "working" count as moving.
 * fromString and toString convert to and from a text form: a plain tag, "working", "rev_X", or
 * "branch_B-rev_X" for branches other than trunk.
 */
package dorriria.core.impl;

import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

public class Version implements IVersion {

	public static final Version TRUNK_HEAD = newRevision("head");

	private final String branch;
	private final String version;

	/**
	 * @param version
	 *            . eg "1.0" or "1.0-SNAPSHOT".
	 */
	public static Version newTag(String version) {
		return new Version(null, version);
	}

	public static Version newRevision(String revision) {
		return newRevision("trunk", revision);
	}

	public static Version newRevision(String branch, String revision) {
		if (StringUtil.isEmptyString(branch)) {
			branch = "trunk";
		}
		if (StringUtil.isEmptyString(revision)) {
			revision = "head";
		}
		return new Version(branch, revision);
	}

	private Version(String branch, String version) {
		this.branch = branch;
		this.version = version;
	}

	/**
	 * Keeps the branch, but turns a tag version into a trunk revision.
	 */
	public Version withRevision(String revision) {
		String branch = this.branch;
		if (branch == null) {
			branch = "trunk";
		}
		return new Version(branch, revision);
	}

	public Version withTag(String tag) {
		return new Version(null, tag);
	}

	public boolean isTag() {
		if (branch == null) {
			return true;
		}
		return false;
	}

	public boolean isWorking() {
		return "working".equals(version);
	}

	/**
	 * getRevision is null for tags, so a tag is never head, even when its text is "head".
	 */
	public boolean isHead() {
		return "head".equals(getRevision());
	}

	public boolean isMoving() {
		if (isHead() || isWorking()) {
			return true;
		}
		return false;
	}

	public boolean isTrunk() {
		return "trunk".equals(branch);
	}

	public String getBranch() {
		return branch;
	}

	public String getRevision() {
		return isTag() ? null : version;
	}

	public String getTag() {
		return isTag() ? version : null;
	}

	/**
	 * Requires a tag version: on a revision getTag is null and indexOf throws
	 * NullPointerException. For example, "1.0-SNAPSHOT" gives "1.0", and "1.0" is returned
	 * unchanged.
	 */
	public String getTagSuper() {
		String t = getTag();
		int dash=t.indexOf('-');
		if (dash==-1) return t;
		return t.substring(0,dash);
	}

	public boolean hasTagSub() {
		if (getTag().indexOf('-')!=-1) {
			return true;
		}
		return false;
	}
	
	public Version withoutTagSub() {
		return withTag(getTagSuper());
	}
	
	@Override
	public int hashCode() {
		return ObjectUtil.hashOf(branch) + ObjectUtil.hashOf(version);
	}

	@Override
	public boolean equals(Object obj) {
		Version b = (Version) obj;
		if (ObjectUtil.areEqual(branch, b.branch) && ObjectUtil.areEqual(version, b.version)) {
			return true;
		} else {
			return false;
		}
	}

	public static Version fromString(String s, Version v) {
		if (s == null) {
			return v;
		}
		return fromString(s);
	}

	/**
	 * For example, "branch_dev-rev_42" gives branch "dev" and revision "42". "branch_dev" leaves
	 * nothing after the name, so its revision becomes "head". "1.0" matches neither prefix and
	 * becomes a tag.
	 */
	public static Version fromString(String s) {
		String revision = null;
		String branch = null;

		if (s.startsWith("branch_")) {
			s = s.substring("branch_".length());
			int dash = s.indexOf('-');
			if (dash != -1) {
				branch = s.substring(0, dash);
			} else {
				branch = s;
			}
			// skip the branch name and its '-' separator
			s = dash != -1 ? s.substring(dash + 1) : "";
		}
		if (s.startsWith("rev_")) {
			s = s.substring("rev_".length());
			revision = s;
		} else if (s.equals("working")) {
			revision = s;
		}

		if (revision == null && branch == null) {
			return newTag(s);
		} else {
			return newRevision(branch, revision);
		}
	}

	@Override
	public String toString() {
		// A working version prints as "working" whatever its branch; trunk revisions omit the
		// branch prefix, so trunk head prints as "rev_head".
		String r;
		if (!isTag()) {
			if (isWorking()) {
				r = "working";
			} else {
				r = ("rev_" + getRevision());
				if (!"trunk".equals(branch)) {
					r = "branch_" + branch + "-" + r;
				}
			}
		} else {
			r = version;
		}
		return r;
	}
}
