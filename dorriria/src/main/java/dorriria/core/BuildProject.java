/*
 * Base for building one configured element. It keeps an intermediate directory under the part's
 * build directory, named after the configuration, and a WorkMarker on that directory which
 * brackets each build. build runs buildPrep, then the subclass's buildRun, then buildEnd. The
 * marker is removed only near the end of buildEnd, so a build that throws stays incomplete and
 * isDirty reports it as dirty. isClean means neither the intermediate directory nor the release
 * file exists, which is the state clean produces.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.WorkMarker;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;

public abstract class BuildProject<P extends Element> extends Project<P> {

	private File intermediateDir;
	private WorkMarker buildMarker;
	
	
	public BuildProject(ElementC cElement) {
		super(cElement);
		
		String confDir = getConfiguration().asDirectoryName();		
		intermediateDir = new File(getPart().getBuildDirectory(), confDir);
		buildMarker = new WorkMarker(intermediateDir);
	}
	
	

	public boolean isProjectDirty() {
		return false;
	}

	
	@Override
	public BuildMode mode() {
		return BuildMode.build;
	}
	
	
	// ====================================================================================================

	
	public void clean() throws Exception {
		FileUtil.deleteDir(getIntermediateDirectory());
		FileUtil.deleteDir(cElement.release.getFile());
	}

	public boolean isClean() {
		if (hasIntermediateDirectory() || hasRelease()) {
			return false;
		}
		return true;
	}

	
	public abstract long releaseLastModified();
	
	/**
	 * A clean project is never dirty, and an incomplete marker always makes it dirty. Otherwise
	 * only moving versions are checked: input time 2000 against release time 1500 is dirty, while
	 * equal times are not.
	 */
	public boolean isDirty(Scope scope) {
		if (isClean())
			return false;

		if (!buildMarker.isComplete()) {
			return true;
		}

		if (getPart().key.version.isMoving()) {
			long inputDate = cElement.lastModificationOfInput(scope);
			long outputDate = releaseLastModified();
			if (inputDate > outputDate) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	// ----------------------------------------------------------------------------------------------------

	public File getIntermediateDirectory() {
		return intermediateDir;
	}
	
	public boolean hasIntermediateDirectory() {
		return intermediateDir.exists();
	}

	public boolean hasRelease() {
		return cElement.release.getFile().exists();
	}
	
	// ====================================================================================================

	public void build() throws Exception {
		buildPrep();
		buildRun();
		buildEnd();
	}

	protected void buildPrep() throws IOException {
		buildMarker.create();
		getIntermediateDirectory().mkdirs();
	}

	public abstract void buildRun() throws Exception;
	

	/**
	 * Registers the release and copies the element's xml description if it is newer. For workspace
	 * elements it also adds build and release to the part's ignores. Removing the marker and
	 * touching the release directory's timestamp come last.
	 */
	protected void buildEnd() throws Exception {
		cElement.registerRelease();
		
		String filename = DorriRiaUtil.elementType2xmlName(getPart().getType());
		
		// copy the element's xml description into the release directory
		FileUtil.copyToDirIfNewer(new File(getPart().getMetaDirectory(), filename), getPart().getReleaseDirectory());
		
		if (cElement.element.isWorkspace()) {
			cElement.getPart().addIgnores(CollectionUtil.newList("build", "release"));
		}

		buildMarker.remove();
		
		cElement.getReleaseDirectory().setLastModified(System.currentTimeMillis());
	}

}
