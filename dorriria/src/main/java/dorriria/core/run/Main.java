/*
 * Picks the workspace or release runner by the first argument and hands it the remaining arguments
 * and this class's loader; any other first argument prints usage and exits with code 1.
 */
package dorriria.core.run;

import java.util.Arrays;

/**
 * Starts the runner named by the first argument with the remaining ones.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // With no arguments the runner is empty, which falls through to the usage message.
        String runner = args.length > 0 ? args[0] : "";
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        ClassLoader apiClassLoader = Main.class.getClassLoader();
        if ("workspace".equals(runner)) {
            WorkspaceRunner.run(apiClassLoader, rest);
        } else if ("release".equals(runner)) {
            ReleaseRunner.run(apiClassLoader, rest);
        } else {
            System.err.println("Usage: java -jar dorriria.jar workspace|release [?] [<option>=<value> ...]");
            System.exit(1);
        }
    }
}
