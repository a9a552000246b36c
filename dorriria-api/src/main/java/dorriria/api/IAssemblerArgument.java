package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

public interface IAssemblerArgument {

    IEBuild getDorriRia();

    ILogger getLogger();

    IPropertyMap getPropertyMap();

    /**
     * map with inputs from phase build
     */
    IInputMap getInputMap();

    /**
     * output directory on where to store the release/installer
     */
    File getOutputDirectory();

    /**
     * last commit date
     */
    Date getLastCommitDate();

    IElementKey getComponentKey();

    /**
     * Name of the release file to write inside the output directory.
     */
    String getReleaseFileName();
}
