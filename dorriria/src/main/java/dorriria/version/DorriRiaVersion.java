/*
 * Maps version strings to enum constants and reads the version declared on an XML document's root
 * element. A static table is built from a comma list plus a "pre-1.0" alias. readVersion(Reader)
 * resolves the root's version attribute through that table, and the File overload opens a reader,
 * delegates to it and closes the reader.
 */
package dorriria.version;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public enum DorriRiaVersion {
	_0_7("0.7"),
	_0_8("0.8");

	public final String string;

	static final String VALID_VERSIONS = "0.7,0.8";

    /**
     * The capacity is one more than the constant count to leave room for the "pre-1.0" alias added
     * after the loop.
     */
    static Map<String, DorriRiaVersion> map = new HashMap<String, DorriRiaVersion>(DorriRiaVersion.values().length+1);

    static {
		for (String s : VALID_VERSIONS.split(",")) {
			// Turns a version string into the constant name, e.g. "0.7" becomes "_0_7" for
			// valueOf.
			String k = "_"+s.replace('.', '_');
			DorriRiaVersion v = valueOf(k);
			if (v == null) throw new Error("Invalid version: "+s);
            map.put(s, v);
		}
        map.put("pre-1.0", _0_7);
	}

	DorriRiaVersion(String string) {
		this.string = string;
	}

	public String toString() {
		return string;
	}

    public static DorriRiaVersion getLatest() {
        return _0_8;
    }

    public static DorriRiaVersion readVersion(Reader reader) throws Exception {
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader stream  = f.createXMLStreamReader(reader);
        // Moves to the root start element, so the attribute lookup below reads the root's
        // attributes.
        stream.nextTag();
        String versionAttr = stream.getAttributeValue(null, "dorriria-version");
        if (versionAttr == null) throw new Exception("No 'dorriria-version' attribute defined in root element");
        String[] versions = versionAttr.split(",");
        // The sort is by string order and the loop keeps the last known entry, so the greatest
        // known string wins: "0.8,0.7" gives _0_8, while "0.8,pre-1.0" gives _0_7 because 'p'
        // sorts after digits.
        Arrays.sort(versions);

		DorriRiaVersion r = null;

		for (String v : versions) {
            DorriRiaVersion known = map.get(v);
            if (known != null)
                r = known;
        }

		if (r == null) {
			throw new Exception("Unsupported format-version attribute defined in root element: "+versionAttr);
		}

        return r;
	}

    public static DorriRiaVersion readVersion(File f) throws Exception {
        FileReader r = new FileReader(f);
        try {
            return readVersion(r);
        } finally {
            r.close();
        }
    }
}
