package dorriria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Actions in the order they were added.
 */
public class ActionQueue implements Iterable<Action> {

    private final List<Action> actions = new ArrayList<Action>();

    public void add(Action action) {
        actions.add(action);
    }

    /**
     * Keeps the first of equal actions, in order.
     */
    public void removeDuplicates() {
        // Relies on Action equals and hashCode; the LinkedHashSet keeps first occurrences in their
        // order.
        List<Action> unique = new ArrayList<Action>(new LinkedHashSet<Action>(actions));
        actions.clear();
        actions.addAll(unique);
    }

    @Override
    public Iterator<Action> iterator() {
        // Adding while iterating makes this iterator throw ConcurrentModificationException.
        return actions.iterator();
    }
}
