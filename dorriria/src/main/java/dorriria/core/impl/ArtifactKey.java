/*
 * Pairs an element key with a SubKey to identify an artifact. Equality and hashing combine both
 * parts, so equal keys hash alike.
 */
package dorriria.core.impl;

import dorriria.base.DorriRiaException;
import dorriria.util.ObjectUtil;

public class ArtifactKey {

    public final EKey ekey;

    public final SubKey subkey;

    /**
     * Uses SubKey.DEFAULT when no sub-key is given.
     */
    public ArtifactKey(EKey ekey) {
        this(ekey, SubKey.DEFAULT);
    }

    public ArtifactKey(EKey ekey, String confs, String artifact) throws DorriRiaException {
        this(ekey, new SubKey(confs, artifact));
    }

    public ArtifactKey(EKey ekey, SubKey subkey) {
        this.ekey = ekey;
        this.subkey = subkey;
    }

    /**
     * ekey must not be null, since both hashCode and equals call methods on it.
     */
    public int hashCode() {
        return ekey.hashCode() + ObjectUtil.hashOf(subkey);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ArtifactKey)) {
            return false;
        }
        ArtifactKey b = (ArtifactKey) obj;
        if (ekey.equals(b.ekey)  &&  ObjectUtil.areEqual(subkey, b.subkey)) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return ekey + " " + subkey;
    }

}
