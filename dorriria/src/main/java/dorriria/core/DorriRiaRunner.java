/*
 * Runs one tool invocation: subclasses supply getKey and go(), and run() wraps go() so that any
 * failure is logged as a problem report. go(plan, task) runs three phases in fixed order: resolve
 * and configure the plan tree, plan actions into the shared queue, then execute that queue.
 * Execution depends on the queue that planning fills, so buildActionList must finish first.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.PluginUtil;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.util.Logger;
import dorriria.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DorriRiaRunner {
    protected final DorriRia dorriria;
    protected final Logger logger;
	final BuildResolutionReport report;

    public final ActionQueue queue = new ActionQueue();
    /**
     * Build plans keyed by an arbitrary object; insertion order is kept, and here it is only read
     * for the debug listing.
     */
    final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();

    public DorriRiaRunner(DorriRia dorriria) {
        this.dorriria = dorriria;
        logger = dorriria.logger;
        report = BuildResolutionReport.newReport(dorriria.isVerbose());
    }

    public DorriRiaRunner(ClassLoader apiClassLoader, DorriRia.Options options) {
        this(new DorriRia(apiClassLoader, options));
    }


    public abstract String getKey();

    public abstract void go() throws Exception;



    protected void log(String s) {
		logger.log(s);
	}

	/**
	 * Each line of a multi-line message gets its own "!! " prefix, so every line stays marked as
	 * an error.
	 */
	protected void loge(String s) {
		for (String s2 : s.split("\n")) logger.log("!! " + s2);
	}

	/** this method is meant to be the one used in the main of dorriria, i.e. to display any problem that may
	 * occur and free its creator from worrying about much */
	public void run() throws Exception {

        if (dorriria.isDEBUG()) {
            logger.log("system classloader path: ");
            logger.log(PluginUtil.displayClassloader(dorriria, ClassLoader.getSystemClassLoader()));
            logger.log("core classloader path: ");
            logger.log(PluginUtil.displayClassloader(dorriria, DorriRiaRunner.class.getClassLoader()));
        }

        try {
			go();
		}
		catch (Throwable e) {
			log("");
			log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			log("!!! PROBLEM                                                 (" + versionCode() + ")" );
			Logger l = logger.newSubLogger(null, null, " !!");
            DorriRiaException.printReport(l, dorriria.isDEBUG(), e);
            log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
		finally {
			logger.prime();
		}
	}

	/**
	 * A tag wins; otherwise the result is "branch/revision", e.g. BRANCH "b" and REVISION "12"
	 * give "b/12", or just the revision when there is no branch.
	 */
	private static String versionCode() {
		if (ModuleVersion.TAG != null) return ModuleVersion.TAG;
		String r = "";
		if (ModuleVersion.BRANCH != null) r = ModuleVersion.BRANCH + "/";
		r += ModuleVersion.REVISION;
		return r;
	}


    // ---------------
	// MAIN LOGIC of dorriria is three phases: resolve-and-configure, build-action-list and execution

	protected BuildPlan newBuildPlan(ElementC cElement, Scope scope) {
		// Only product and module keys have plan classes; any other element type raises an Error.
		switch (cElement.element.key.type) {
		case product: return new ProductBuildPlan(this, cElement);
		case module:  return new ModuleBuildPlan(this, cElement);
		default: throw new Error("!");
		}
	}

    public void go(ElementC cElement, Task task) throws Exception {
        go(newBuildPlan(cElement, task.getScope()), task);
    }

    /** This method does the primary work of dorriria.
	 *
	 * The task given has a {@link Scope}.
	 *
	 */
	public void go(BuildPlan mainPlan, Task task) throws Exception {
		// The single task is wrapped in a TaskSet, which both the resolve and planning phases
		// receive.
		final TaskSet tasks = new TaskSet(task);

		log("");
		log("");
		log("////////////////////////////////////");
		log("////// Resolve And Configure ///////");
		log("");

		resolveAndConfigure(mainPlan, tasks);

		log("");
		log("");
		log("////////////////////////////");
		log("////// Plan Task List //////");
		log("");

		buildActionList(mainPlan, tasks);

		log("");
		log("");
		log("//////////////////////////");
		log("////// Execute Plan //////");
		log("");

		run(queue);
	}

	protected void resolveAndConfigure(BuildPlan mainPlan, final TaskSet tasks) throws DorriRiaException {
		report.setMainPlan(mainPlan);
		mainPlan.resolveAndConfigure(tasks);

		if (dorriria.isDEBUG()) {
			log("");
			log("Build Plans");
			for (Object k : buildPlans.keySet()) {
				log("  " + k);
			}
		}
	}

	private void buildActionList(BuildPlan mainPlan, final TaskSet tasks) throws Exception {
        String key = getKey();
		// endTop runs in finally so the backtrace frame is closed even when planning throws.
		Backtrace.startTop("plan actions", key);
		try {
			mainPlan.buildActionList(queue, tasks);
		}
		finally {
			Backtrace.endTop(key);
		}

		// Duplicates are dropped before logging and execution, so each queued action is listed and
		// run only once.
		queue.removeDuplicates();

		for (Action a : queue) {
			log("queued " + StringUtil.rpad(7, "" + a.status.displayString()) + " " + a.format());
		}
	}

	private void run(ActionQueue queue) throws Exception {

        for (final Action action : queue) {
			// Actions already marked done are skipped unless the noSkipping option is set, but
			// finish(true) is still called on them; a provisional heading is set around each
			// action and cleared afterwards.
			if (action.status == ActionStatus.done && ! dorriria.options.noSkipping ) {
				log("- skipping  " + action + " -");
				logger.setProvisionalHeading("\n");
				action.finish(true);
				logger.setProvisionalHeading(null);
			}
			else {
                log("- executing " + action + " -");
                logger.setProvisionalHeading("\n");
                action.run(logger);
                logger.setProvisionalHeading(null);
			}
		}
	}



}
