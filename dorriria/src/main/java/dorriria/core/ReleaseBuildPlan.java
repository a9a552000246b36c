/*
 * Release plan that creates one MAIN-scope sub-plan per given element, then hands resolution and
 * action building to those sub-plans in element order. resolveAndConfigure_ must run before
 * buildActionList_, since only it fills the sub-plan list.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.TaskSet;
import dorriria.core.run.ReleaseRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReleaseBuildPlan extends BuildPlan {
	final ReleaseRunner runner ;
	final Collection<ElementC> cElements ;
	private final List<BuildPlan> subPlans ;

	public ReleaseBuildPlan(ReleaseRunner runner, Collection<ElementC> cElements) {
		super(runner, "release");
		this.cElements = cElements ;
		subPlans = new ArrayList<BuildPlan>(cElements.size());
		this.runner = runner;
	}

	@Override
	protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {
	}

	@Override
	protected void resolveAndConfigure_(TaskSet tasks) throws DorriRiaException {
		// Sub-plans are created between the report's resolve markers; each is resolved afterwards,
		// outside them.
		report.startResolveMain();
		resolveDependencies();
		report.endResolveMain();
		for(BuildPlan bp : subPlans) {
			bp.resolveAndConfigure(tasks);
		}
	}


	/**
	 * Appends to subPlans without clearing it, so one call per plan is expected.
	 */
	void resolveDependencies() {
		BuildPlan subPlan ;
		for(ElementC ce : cElements) {
			subPlan = runner.newBuildPlan(ce, Scope.MAIN);
			subPlans.add(subPlan);
            report.addPlan(subPlan);
			report.configure(ce.key.ekey, ce.getConfigurationSelected());
		}
	}

	@Override
	protected void buildActionList_(ActionQueue queue, TaskSet tasks) throws Exception {
		for(BuildPlan subPlan : subPlans) {
			subPlan.buildActionList(queue, tasks);
		}
	}
}
