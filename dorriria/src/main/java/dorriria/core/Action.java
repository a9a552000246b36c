/*
 * Models one queued unit of work on an element or on one of its configured variants, together with
 * a status worked out before it runs. Subclasses put the real work in run_: fetching sources or
 * release artifacts, setting up or removing the Eclipse project, and building or cleaning a
 * release. run always calls run_ and then finish(false), so finish hooks such as registering a
 * release happen only after run_ returns without throwing. Equality and hashing use only the
 * concrete class, the element and the configured element, so two actions of the same kind on the
 * same target compare equal.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.core.util.WorkMarker;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

public abstract class Action {

	public final ActionStatus status;
	public final Element element;
	public final ElementC cElement;

	static private ActionStatus marker2status(WorkMarker marker) {
		ActionStatus status;
		if (marker.isInProgress()) {
			status = ActionStatus.dirty;
		}
		else if (marker.isComplete()) {
			status = ActionStatus.done;
		}
		else {
			status = ActionStatus.todo;
		}
		return status;
	}
	
	/**
	 * The only place the fields are set. The public constructors either derive the status from a
	 * marker or take the element from cElement.element; FetchSource passes a null cElement through
	 * the first form.
	 */
	private Action(ActionStatus status, Element element, ElementC cElement) {
		this.status = status;
		this.element = element;
		this.cElement = cElement;
	}

	public Action(WorkMarker marker, Element element, ElementC cElement) {
		this(marker2status(marker), element, cElement);
	}
	
	public Action(ActionStatus status, ElementC cElement) {
		this(status, cElement.element, cElement);
	}

	
	public abstract String getDisplayName();

	/**
	 * Does the action's work; if it throws, the exception leaves run before finish is called.
	 */
	public abstract void run_(ILogger logger) throws Exception;
	/**
	 * run passes false here; the default ignores the flag and does nothing.
	 */
	public void finish(boolean skipped) throws Exception {
	}
	
	public final void run(ILogger logger) throws Exception {
		run_(logger);
		finish(false);
	}
	
	@Override
	public int hashCode() {
		// Sums the hashes of element and cElement, using ObjectUtil for both because cElement is
		// null for source fetches; this matches the fields compared in equals.
		return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(cElement)
		;
	}

	@Override
	public boolean equals(Object obj) {
		// Actions of different concrete classes are never equal, even on the same element, so a
		// fetch and a build of one part stay distinct.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Action b = (Action) obj;
		if(!element.equals(b.element)) {
			return false;
		}
		// ObjectUtil.areEqual is used here because cElement may be null, unlike element.
		if(! ObjectUtil.areEqual(cElement, b.cElement)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Pads the display name to 16 columns so that keys line up across actions, then appends the
	 * element key and, when there is a configured element, its subkey.
	 */
	public String format() {
		return StringUtil.rpad(16, getDisplayName()) + " " 
				+ element.key.toString() 
				+ (cElement==null ? "" : " " + cElement.key.subkey)
		;
	}
	
	
	@Override
	public String toString() {
		return format();
	}
	
	
	// ====================================================================================================

	static class FetchSource extends Action {

		final WorkMarker marker;
		
		public FetchSource(WorkMarker marker, Element element) {
			super(marker, element, null);
			this.marker = marker;
		}

		
		public String getDisplayName() {
			return "fetch source";
		}


		public void run_(ILogger logger) throws Exception {
			// Source fetching is meant only for non-workspace elements.
			assert ! element.isWorkspace();

			// The marker is created before fetching and removed only after fetchProject returns,
			// so a fetch that throws leaves the marker in place.
			marker.create();
			
			logger.log(element.key.fullnameAndVersionAndUniverse() + " -> fetching source");
			AbstractSourceRepository repo = (AbstractSourceRepository) element.getRepository();
			repo.fetchProject(element.getProjectDirectory(), element.key);

			marker.remove();
		}
	}

	

	// ====================================================================================================

	static class FetchArtifacts extends Action {

		final WorkMarker marker;
		
		public FetchArtifacts(ElementC cElement) {
			super(cElement.getWorkMarker(), cElement.element, cElement);
			this.marker = cElement.getWorkMarker();
		}

		
		public String getDisplayName() {
			return "fetch artifacts";
		}

		
		public void run_(ILogger logger) throws Exception {
			marker.create();

			AbstractReleaseRepository repo = (AbstractReleaseRepository) element.getRepository();
			// Modules are fetched with their configuration into a "main" subdirectory of the
			// configured element's release directory. Any other type is cast to ProductC and
			// fetched as a single named file into the element's release directory.
			if (cElement.element.key.type == ElementType.module) {
				File dir = new File(cElement.getReleaseDirectory(), "/main");
				repo.fetchModuleRelease(dir, element.key, cElement.getConfiguration());
			}
			else {
				String filename = ((ProductC) cElement).releaseFileName();
				repo.fetchComponentRelease(element.getReleaseDirectory(), element.key, filename);
			}

			marker.remove();
		}

		/**
		 * Registers the fetched release once run_ has completed.
		 */
		public void finish(boolean skipped) throws Exception {
			cElement.registerRelease();
		}
	}


	// ====================================================================================================

	static class EclipseSetup extends Action {

		public EclipseSetup(ActionStatus status, ElementC cElement) {
			super(status, cElement);
		}

		public String getDisplayName() {
			return "eclipse setup";
		}
		
		public void run_(ILogger logger) throws Exception {
			WorkspaceProject proj = cElement.eclipse;
			// A dirty project is first unsetup, so setup runs after the previous setup has been
			// undone.
			if (status == ActionStatus.dirty) {
				proj.unsetup();
			}
			proj.setup();
		}
	}

	// ====================================================================================================

	static class EclipseUnsetup extends Action {

		public EclipseUnsetup(ActionStatus status, ElementC cElement) {
			super(status, cElement);
		}
		
		public String getDisplayName() {
			return "eclipse unsetup";
		}
		
		public void run_(ILogger logger) throws Exception {
			cElement.eclipse.unsetup();
		}
	}	
		
	// ====================================================================================================

	static class BuildRelease extends Action {

		final DorriRiaRunner runner;

		public BuildRelease(ActionStatus status, ElementC cElement, DorriRiaRunner runner) {
			super(status, cElement);
			this.runner = runner;
		}

		public String getDisplayName() {
			return "build release";
		}
		
		public void run_(ILogger logger) throws Exception {
			BuildProject proj = cElement.build;
			// Dirty means the build marker is incomplete, or, for a moving version, the inputs are
			// newer than the release (see BuildProject.isDirty). Old outputs are therefore deleted
			// before rebuilding.
			if (status == ActionStatus.dirty) {
				proj.clean();
			}
			proj.build();
		}
		
		public void finish(boolean skipped) throws Exception {
			cElement.registerRelease();
		}
		
	}
	
	// ====================================================================================================
	
	static class BuildClean extends Action {
		
		public BuildClean(ActionStatus status, ElementC cElement) {
			super(status, cElement);
		}

		public String getDisplayName() {
			return "build clean";
		}

		public void run_(ILogger logger) throws Exception {
			element.buildClean();
		}
		
	}

}
