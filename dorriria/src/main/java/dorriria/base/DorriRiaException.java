/*
 * Checked exception that tags its message as an error or a configuration problem and appends the
 * current thread's backtrace when created. printReport walks a cause chain, logging each
 * exception's message and, where wanted, its stack frames with frames shared with the enclosing
 * exception trimmed.
 */
package dorriria.base;

import dorriria.api.plugin.BuildPluginException;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.Logger;

public class DorriRiaException extends Exception {

    // TODO some exceptions are errors, some are problems
    public final boolean error;

    private DorriRiaException(String msg, Throwable t, boolean error) {
        // The backtrace is read when the exception is constructed, not when it is thrown or
        // printed.
        super(Backtrace.modifyMessage((error ? "[DorriRia Error]" : "[Conf Problem]") + " " + msg), t);
        this.error = error;
    }

    public static DorriRiaException wrapPluginException(String msg, RepositoryPluginException e) {
        return newProblem(msg, e);
    }

    public static DorriRiaException newProblem(String msg) {
        return newProblem(msg, null);
    }

    public static DorriRiaException newProblem(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, false);
    }

    public static DorriRiaException newError(String msg, Throwable cause) {
        return new DorriRiaException(msg, cause, true);
    }

    /**
     * Returns only the tagged message, without the class name, so printReport's log lines show
     * just that text.
     */
    public String toString() {
        return getMessage();
    }

    /**
     * Prints the cause chain. Stack frames are printed only for exception types outside DorriRia and
     * plugin types, or when debug is set.
     */
    public static void printReport(Logger logger, boolean debug, Throwable t) {
        StackTraceElement[] causedTrace = null;

        while (true) {
            // t.getMessage()) is already in t.toString()
            logger.log("" + t);

            Throwable cause = t.getCause();

            // For these types only the message is logged unless debug is set.
            boolean handled = t instanceof DorriRiaException
                    || t instanceof RepositoryPluginException
                    || t instanceof BuildPluginException;

            StackTraceElement[] trace = t.getStackTrace();
            if (!handled || debug) {
                if (causedTrace == null) {
                    // Root exception
                    for (int i = 0; i < trace.length; i++) {
                        logger.log("\tat " + trace[i]);
                    }
                } else {
                    // Compute number of frames in common between this and caused
                    int m = trace.length - 1, n = causedTrace.length - 1;
                    // Walks both traces from the outermost frame while they match. Example: a
                    // 5-frame trace whose last 3 frames equal the enclosing 4-frame trace stops at
                    // m=1, so frames 0 and 1 print, then "... 3 more".
                    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
                        m--;
                        n--;
                    }
                    int framesInCommon = trace.length - 1 - m;

                    for (int i = 0; i <= m; i++) {
                        logger.log("\tat " + trace[i]);
                    }

                    if (framesInCommon != 0) {
                        logger.log("\t... " + framesInCommon + " more");
                    }
                }
            }

            // Ends at the bottom of the chain or at an exception that is its own cause.
            if (cause == null || t == cause)
                return;

            logger.log("... caused by ...");
            t = cause;
            // The enclosing trace is kept even when it was not printed, so the next cause is
            // trimmed against it.
            causedTrace = trace;
        }
    }
}
