/*
 * A log line climbs from a sub-logger to the root, which prints it. At each level it passes the
 * switch check, the pending heading and the prefix of that level. Headings are lazy, so a
 * sub-logger that never logs prints none. prime() pushes the heading out early and, at the root,
 * flushes standard output. A provisional heading is printed once, after the heading and before the
 * next message.
 */
package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes lines to standard output. A sub-logger writes through its parent: its heading before its
 * first line, and its prefix before every line; a switch that is off silences it.
 */
public class Logger implements ILogger {

    private final Logger parent;
    private final ISwitch switch_;
    private final String prefix;
    /**
     * Set to null once written, so each heading appears at most once.
     */
    private String heading;
    private String provisionalHeading;

    private Logger(Logger parent, String heading, ISwitch switch_, String prefix) {
        this.parent = parent;
        this.heading = heading;
        this.switch_ = switch_;
        this.prefix = prefix;
    }

    public static Logger newRootLogger() {
        return new Logger(null, null, null, null);
    }

    @Override
    public Logger newSubLogger(String heading) {
        return newSubLogger(heading, null, null);
    }

    public Logger newSubLogger(ISwitch switch_) {
        return newSubLogger(null, switch_, null);
    }

    public Logger newSubLogger(String heading, ISwitch switch_, String prefix) {
        return new Logger(this, heading, switch_, prefix);
    }

    private boolean isOn() {
        // A null switch means the logger is always on.
        return switch_ == null || switch_.isOn();
    }

    private void write(String line) {
        if (parent == null) {
            System.out.println(line);
        } else {
            // Going through parent.log rather than printing means the parent's switch, heading and
            // prefix apply as well.
            parent.log(line);
        }
    }

    @Override
    public void log(String msg) {
        if (!isOn()) {
            return;
        }
        prime();
        if (provisionalHeading != null) {
            String h = provisionalHeading;
            provisionalHeading = null;
            write(h);
        }
        // The -1 limit keeps trailing empty pieces, so "a\n" logs "a" and then an empty line; with
        // prefix "[x]", "a\nb" logs "[x] a" and "[x] b".
        for (String line : msg.split("\n", -1)) {
            write(prefix == null ? line : prefix + " " + line);
        }
    }

    @Override
    public void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // Trimming drops the stack trace's final newline, which would otherwise log an extra empty
        // line.
        log(sw.toString().trim());
    }

    @Override
    public void prime() {
        if (heading != null && isOn()) {
            String h = heading;
            heading = null;
            write(h);
        }
        if (parent == null) {
            System.out.flush();
        }
    }

    @Override
    public void setProvisionalHeading(String heading) {
        provisionalHeading = heading;
    }
}
