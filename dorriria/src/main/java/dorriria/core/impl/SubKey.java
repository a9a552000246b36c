/*
 * Identifies a configuration set and an optional artifact name, and carries exclusion rules along
 * with them. The String constructor parses the conf set text, and both shorter constructors
 * default to no exclusions.
 */
package dorriria.core.impl;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfSet;
import dorriria.util.ObjectUtil;

public class SubKey {
	public static final SubKey DEFAULT = new SubKey(ConfSet.EMPTY, null);

	public final ConfSet conf;
	public final String artifact;
	public final Exclude exclude;

	public SubKey(String confs, String artifact) throws DorriRiaException {
		this(DorriRiaUtil.parseConfSet(confs), artifact, Exclude.NONE);
	}

	public SubKey(ConfSet conf, String artifact) {
		this(conf, artifact, Exclude.NONE);
	}

	public SubKey(ConfSet conf, String artifact, Exclude exclude) {
		this.conf = conf;
		this.artifact = artifact;
		this.exclude = exclude;
	}

	/**
	 * Exclusions are left out of hashing and equality, so two keys that differ only in their
	 * Exclude are equal and share a hash bucket.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashOf(conf) + ObjectUtil.hashOf(artifact);
	}

	@Override
	public boolean equals(Object obj) {
		SubKey b = (SubKey) obj;
		if (ObjectUtil.areEqual(conf, b.conf) && ObjectUtil.areEqual(artifact, b.artifact)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return (artifact == null ? "[default]" : artifact) + " " + conf + " " + exclude;
	}
}
