/*
 * Keeps a per-thread stack of (verb, key) entries for the work in progress, so that exceptions
 * created meanwhile carry the innermost entries in their message and repeated entries are reported
 * as cycles. startTop creates the thread's stack if needed and pushes a spacer entry. start, end
 * and checkCycle need that stack to exist already. endTop pops an entry and discards the stack
 * once it is empty.
 */
package dorriria.base;

import dorriria.util.tuple.Pair;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Keeps track of the exception stack. The front end of the stack is displayed as extra info to DorririaException.
 */
public class Backtrace {
    /**
     * Each thread sees its own Backtrace, or null when no startTop is open on it.
     */
    private static final ThreadLocal<Backtrace> threadLocal = new ThreadLocal<>();

    private static Backtrace get() {
        return threadLocal.get();
    }

    /**
     * Called from the DorriRiaException constructor; the message is returned unchanged when no
     * backtrace is active on this thread.
     */
    static String modifyMessage(String msg) {
        Backtrace bt = get();
        if (bt == null)
            return msg;
        String topTrace = get().topTrace();
        return msg + topTrace;
    }

    public static void startTop(String verb, Object key) throws DorriRiaException {
        Backtrace bt = get();
        if (bt == null) {
            bt = new Backtrace();
            threadLocal.set(bt);
        }

        bt.start_(verb, key, true);
    }

    /**
     * Once the pop empties the stack, the thread's Backtrace is dropped, so the next startTop
     * begins with a fresh one.
     */
    public static void endTop(Object key) {
        Backtrace bt = get();
        bt.end_(key);
        if (bt.stack.size() == 0)
            threadLocal.set(null);
    }

    public static void start(String verb, Object key) throws DorriRiaException {
        get().start_(verb, key, false);
    }

    public static void end(Object key) {
        get().end_(key);
    }

    public static void checkCycle(String verb, Object key) throws DorriRiaException {
        get().checkCycle_(verb, key);
    }

    private Backtrace() {
    }

    final Deque<Line> stack = new ArrayDeque<>();

    /**
     * A repeated entry, compared by Pair equality, is pushed just long enough for the exception
     * constructor to show it in the trace. It is then popped in finally, so the stack is left as
     * it was.
     */
    private void checkCycle(Line line) throws DorriRiaException {
        if (stack.contains(line)) {
            stack.push(line);
            try {
                throw DorriRiaException.newProblem("Cycle");
            } finally {
                stack.pop();
            }
        }
    }

    private void checkCycle_(String verb, Object key) throws DorriRiaException {
        Line line = new Line(verb, key, false);
        checkCycle(line);
    }

    private void start_(String verb, Object key, boolean spacer) throws DorriRiaException {
        Line line = new Line(verb, key, spacer);

        checkCycle(line);
        stack.push(line);
    }

    private void end_(Object key) {
        // Removes the latest push; the key identity check runs only when assertions are enabled.
        Line r = stack.pop();
        assert r.getKey() == key;
    }

    /**
     * ArrayDeque iterates from the latest push, so entries run innermost first up to and including
     * the first spacer. Example: startTop("build", A) then start("compile", B) lists compile/B,
     * then build/A.
     */
    public String topTrace() {
        StringBuilder result = new StringBuilder();

        Iterator<Line> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Line line = iterator.next();
            result.append("\n    ").append(line.getVerb());
            result.append("\n        ").append(line.getKey());
            if (line.spacer)
                break;
        }

        return result.toString();
    }

    public String toString() {
        StringBuilder result = new StringBuilder();

        Iterator<Line> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Line line = iterator.next();
            result.append("\n    ").append(line.getVerb());
            result.append("\n        ").append(line.getKey());
            if (line.spacer)
                result.append("\n---------------");
        }

        return result.toString();
    }

    private static class Line extends Pair<String, Object> {
        final boolean spacer;

        public Line(String verb, Object key, boolean spacer) {
            super(verb, key);
            this.spacer = spacer;
        }

        public String getVerb() {
            return a;
        }

        public Object getKey() {
            return b;
        }
    }
}
