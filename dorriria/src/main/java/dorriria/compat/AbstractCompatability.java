package dorriria.compat;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.InputStream;

/**
 * Reads the meta files of one meta format version.
 */
public abstract class AbstractCompatability {

    /**
     * Parses one meta file of the given type into its common root.
     */
    public abstract CmnXml.DorriRiaRoot parseXml(MetaType type, InputStream in, boolean verbose) throws DorriRiaException;

    /**
     * @param f the build-plugin meta file
     */
    public abstract IBuildPlugin getPlugin(File f) throws Exception;
}
