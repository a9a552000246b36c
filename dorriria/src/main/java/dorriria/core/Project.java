/*
 * Base view of a configured element as a project. Name, version, configuration and directories are
 * read through the wrapped ElementC and its element, while each subclass supplies the build mode.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

public abstract  class Project<P extends Element> {
    protected final ElementC<P> cElement ;
    
	protected Project(ElementC<P> cElement) {
        this.cElement = cElement;
    }

    public P getPart() {
		return cElement.element;
	}

	public ConfSet getConfiguration() {
		return cElement.getConfiguration();
	}

	public ConfSet getConfigurationSelected() {
		return cElement.getConfigurationSelected();
	}

	abstract public BuildMode mode();
	
	public ElementC getCPart() {
		return cElement ;
	}
	
	public String getName() {
        return getPart().getName();
    }
    
    public Version getVersion() {
        return getPart().getVersion();
    }
    
    public File getProjectFile(String path) {
        return new File(getPart().getProjectDirectory(), path);
    }
    
	/**
	 * Built means only that the release directory exists, whatever it contains.
	 */
	public boolean isBuilt() {
		return cElement.getReleaseDirectory().exists();
	}
    
    @Override
    public String toString() {
        // Mode code, element key and configuration, separated by spaces.
        return mode().code+" "+getPart().key+" "+getConfiguration();
    }

}
