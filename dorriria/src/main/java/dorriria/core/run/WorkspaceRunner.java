/*
 * Runs one task on the project found in a directory, configured only from the command line. run
 * collects the option errors and the home check, prints them and exits with status 1 if there are
 * any. After that it logs the chosen options and calls run, which reaches go. go resolves the
 * directory's workspace element, parses confs into a ConfSet and hands the configured part to the
 * shared go together with the task.
 */
package dorriria.core.run;

import dorriria.base.DorriRiaException;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.SubKey;
import dorriria.core.impl.Task;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceRunner extends DorriRiaRunner {

    @DisplayOrder({//
    "task", "confs", "projectDir",//
    "", })
    public static class Options extends DorriRia.Options {

        // Without options, the runner does eclipse_setup on the canonical current directory with
        // an empty confs string.
        public Task task = Task.eclipse_setup;
        public String confs = "";
        public File projectDir = FileUtil.canonicalFile(new File("."));
    }

    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {
        if (OptionsUtil.isPrintOptions(args)) {
            System.err.println(OptionsUtil.formatOptions(Options.class));
        } else {
            System.err.println("Pass argument ? to print out options");
            Options optionsObj = new Options();
            OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);
            Map<String, String> optionsMap = OptionsUtil.read(args);
            optionsBuilder.merge(optionsMap);
            // Unlike the release runner, errors are collected as a list here, and the missing home
            // is appended to that list before anything is reported.
            List<String> errors = optionsBuilder.check();
            if (!optionsObj.home.exists()) {
                errors.add("_dorriria directory does not exist: " + optionsObj.home);
            }
            if (errors.size() > 0) {
                for (String e : errors) {
                    System.err.println(e);
                }
                // The process ends here, so no runner is created when any option error exists.
                System.exit(1);
            }
            WorkspaceRunner doWorkspace = new WorkspaceRunner(apiClassLoader, optionsObj);
            doWorkspace.formatOptionValues(optionsBuilder.getSetOptions());
            doWorkspace.run();
        }
    }

    final Options options;

    public WorkspaceRunner(ClassLoader apiClassLoader, Options options) {
        super(apiClassLoader, options);
        this.options = options;
    }

    private void formatOptionValues(final Set<String> set) {
        log("////////////////////////////////////////////////////////////");
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            @Override
            public boolean accept(String f) {
                Object v = OptionsUtil.getValue(options, f);
                if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
                    if (v == Boolean.TRUE)
                        return true;
                    else
                        return false;
                } else if ("home".equals(f)) {
                    // The default home is shown only in debug mode.
                    if ("../_dorriria".equals("" + v) && !options.debug)
                        return false;
                    else
                        return true;
                } else {
                    return set.contains(StringUtil.camelCaseToDashed(f));
                }
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");
    }

    @Override
    public void go() throws Exception {
        Task task = options.task;
        Element element = resolveFirst(options.projectDir);
        // An empty confs string is still parsed; the SubKey below has a null artifact.
        ConfSet confSet = DorriRiaUtil.parseConfSet(options.confs);
        go(element.getCPart(new SubKey(confSet, null)), task);
    }

    /**
     * Resolves the workspace element for the project directory, exiting if
     * there is none.
     */
    private Element resolveFirst(File projectDir) throws DorriRiaException {
        // The key has a null org and is built from the directory, so the lookup is made purely by
        // project location.
        EKey elementKey = EKey.newWorkingKey(null, projectDir);
        Element r = dorriria.resolveWorkspaceElement(elementKey);
        if (r == null) {
            log("Not an dorriria project.");
            // The process ends with status 1, so this method never returns null.
            System.exit(1);
        }
        return r;
    }

    @Override
    public String getKey() {
        return "workspace";
    }
}
