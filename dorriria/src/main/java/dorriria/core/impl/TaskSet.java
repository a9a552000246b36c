/*
 * Set of tasks backed by an EnumSet. Every method that changes membership works on a clone and
 * returns a new TaskSet, or returns this one when nothing changes, so callers never see a set
 * altered in place. IDE tasks can be stripped out, or expanded into the build tasks their builders
 * need. The set's scope depends on whether any IDE task is present.
 */
package dorriria.core.impl;

import dorriria.api.common.Scope;
import dorriria.util.StringUtil;

import java.util.EnumSet;
import java.util.Iterator;

public class TaskSet implements Iterable<Task> {
    public static TaskSet NONE = new TaskSet(EnumSet.noneOf(Task.class));
    private final EnumSet<Task> tasks;

    public TaskSet(Task task) {
        this(EnumSet.of(task));
    }

    private TaskSet(EnumSet<Task> tasks) {
        this.tasks = tasks;
    }

    public boolean has(Task t) {
        return tasks.contains(t);
    }

    public boolean includes(TaskSet ts) {
        return tasks.containsAll(ts.tasks);
    }

    public TaskSet combine(TaskSet ts) {
        EnumSet<Task> tasks2 = tasks.clone();
        tasks2.addAll(ts.tasks);
        return new TaskSet(tasks2);
    }

    /**
     * Swaps a for b only when a is present: {eclipse_setup, fetch_source}.replace(eclipse_setup,
     * build_release) gives {build_release, fetch_source}, while a set without a is returned
     * unchanged.
     */
    public TaskSet replace(Task a, Task b) {
        TaskSet r = this;
        if (has(a)) {
            r = without(a).with(b);
        }
        return r;
    }

    public TaskSet with(Task task) {
        EnumSet<Task> tasks2 = tasks.clone();
        tasks2.add(task);
        return new TaskSet(tasks2);
    }

    public TaskSet without(Task task) {
        if (!has(task)) {
            return this;
        } else {
            EnumSet<Task> tasks2 = tasks.clone();
            tasks2.remove(task);
            return new TaskSet(tasks2);
        }
    }


    public boolean hasIDE() {
		if (has(Task.eclipse_setup) || has(Task.eclipse_unsetup)) {
			return true;
		}
		return false;
	}

	public TaskSet withoutIDE() {
		TaskSet r = this;
		r=r.without(Task.eclipse_setup);
		r=r.without(Task.eclipse_unsetup);		
		return r;
	}
	
	/** when IDE tasks are requested, also adds the matching build tasks */
	public TaskSet tasksForBuilders() {
		// The IDE tasks stay in the result, so {eclipse_setup} becomes {eclipse_setup,
		// build_release}.
		TaskSet r = this;
		if (has(Task.eclipse_setup)) {
			r = r.with(Task.build_release);
		}
		if (has(Task.eclipse_unsetup)) {
			r = r.with(Task.build_clean);
		}
		return r;
	}
	
	/**
	 * POKE as soon as any IDE task is present, otherwise MAIN; the empty set gives MAIN.
	 */
	public Scope getScope() {
		if (!has(Task.eclipse_setup) && !has(Task.eclipse_unsetup)) {
			return Scope.MAIN;
		}
		return Scope.POKE;
	}

    public Iterator<Task> iterator() {
        return tasks.iterator();
    }

    @Override
    public String toString() {
        return StringUtil.join(",", tasks);
    }
}
