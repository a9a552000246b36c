/*
 * Collects messages about how build plans resolve and configure their dependencies. The base class
 * makes every lifecycle hook a no-op. Verbose gives each plan its own sub-logger and keeps a stack
 * of plans, so nested startPlan and endPlan pairs restore the enclosing plan's logger. Terse
 * writes to the main plan's logger and drops repeated identical lines. Both variants get their
 * first logger from setMainPlan, so that call has to come before any logging.
 */
package dorriria.core;

import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.TaskSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public abstract class BuildResolutionReport {

	
	public static BuildResolutionReport newReport(boolean verbose) {
		if (verbose) {
			return new Verbose();
		}
		else {
			return new Terse();
		}
	}
	
	
	// =================================================================================================

	static String resolutionMessage(EKey k1, EKey k2) {
		if (k1.version.equals(k2.version)) {
			return k1 + "";
		}
		else {
			return k1 + " -> " + k2.version;
		}
	}
	
	
	public void setMainPlan(BuildPlan mainPlan) {
	}
	
	public void addPlan(BuildPlan plan) {
	}

	
	public void startPlan(BuildPlan buildPlan, TaskSet tasks) {
	}
	
	public void endPlan() {
	}
	
	public void startResolveMain() {
	}

	public void endResolveMain() {
	}

	public void startResolveBuilders() {
	}

	public void endResolveBuilders() {
	}

	public void startSection(String name) {
	}

	public void endSection() {
	}


	public abstract void resolve(EKey k1, EKey k2);
	public abstract void configure(EKey key, ConfSet conf);


	// =================================================================================================

	static class Verbose extends BuildResolutionReport {
		Map<BuildPlan,ILogger> loggers = new HashMap<>();
		private Stack<BuildPlan> stack = new Stack<>();
		private ILogger currentLogger;
		private BuildPlan currentPlan;
		
		/**
		 * Switching plans swaps the logger. A plan that was not registered through addPlan or
		 * setMainPlan raises an Error.
		 */
		private void setPlan(BuildPlan plan) {
			currentPlan = plan;
			if(plan == null) {
				currentLogger = null;
			}
			else {
				currentLogger = loggers.get(currentPlan);
				if(currentLogger == null) {
					throw new Error("Uknown plan: " + plan);
				}
			}
			
		}
		
		/**
		 * The new plan's logger nests under the logger of the plan currently being resolved, so
		 * the output tree follows which plan discovered which builder.
		 */
		public void addPlan(BuildPlan plan) {
			ILogger subLogger = currentLogger.newSubLogger(plan.key + "");
			loggers.put(plan, subLogger);
		}
		
		
		public void setMainPlan(BuildPlan plan) {
			loggers.put(plan, plan.dorriria.logger);
		}
		
		
		/**
		 * The heading is given to the logger as provisional, and endSection clears it with null.
		 */
		public void startSection(String name) {
			currentLogger.setProvisionalHeading("\n--- " + name +" ---");
		}
		
		public void endSection() {
			currentLogger.setProvisionalHeading(null);
		}
		
		/**
		 * The current plan is pushed so that endPlan can restore it once the nested plan finishes.
		 */
		public void startPlan(BuildPlan plan, TaskSet tasks) {
			if(currentPlan != null) {
				stack.push(currentPlan);
			}
			setPlan(plan);
			startSection("Subject");
			currentLogger.log(plan.getKey() + " " + tasks);
		}
		
		public void startResolveMain() {
			startSection("Resolve");
		}
		
		public void endResolveMain() {
			endSection();
		}
		
		public void startResolveBuilders() {
			startSection("Resolve Builders");
		}

		public void endResolveBuilders() {
			endSection();
		}

		public void endPlan() {
			setPlan(stack.size() > 0 ? stack.pop() : null);
		}
		
		
		public void resolve(EKey k1, EKey k2) {
			currentLogger.log(resolutionMessage(k1, k2));
		}
		
		public void configure(EKey key, ConfSet conf) {
			currentLogger.log(key + " <- " + conf);
		}
	}

	// =================================================================================================
	
	static class Terse extends BuildResolutionReport {
		ILogger logger;
		/**
		 * Messages already printed; identical text is logged only once, whichever plan it comes
		 * from.
		 */
		Set done = new HashSet<>();
		
		public void setMainPlan(BuildPlan mainPlan) {
			logger = mainPlan.dorriria.logger;
			logger.log("\n--- Resolve and Configure ---");
		}
		
		private void log(String msg) {
			if (! done.contains(msg)) {
				logger.log(msg);
				done.add(msg);
			}
		}
		
		@Override
		public void resolve(EKey k1, EKey k2) {
			log("  resolve: " + resolutionMessage(k1, k2));
		}

		@Override
		public void configure(EKey key, ConfSet conf) {
			// Empty configurations produce no line.
			if(! conf.isEmpty()) {
				log("configure: " + key + " <--- " + conf);
			}
		}
	}
}
