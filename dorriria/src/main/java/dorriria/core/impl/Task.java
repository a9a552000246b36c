/*
 * Lists the tasks that can be run and classifies each one: the two eclipse tasks are IDE tasks,
 * and the scope is POKE for the eclipse tasks and fetch_source but MAIN for the two build tasks.
 */
package dorriria.core.impl;

import dorriria.api.common.Scope;

public enum Task {
    eclipse_setup, eclipse_unsetup, build_release, build_clean, fetch_source;

    public boolean isIDE() {
        switch (this) {
            case eclipse_setup:
            case eclipse_unsetup:
                return true;
            case build_release:
            case build_clean:
            case fetch_source:
                return false;
        }
        // Reached only if a constant is added without a matching case above.
        throw new Error();
    }

    public Scope getScope() {
        switch (this) {
            case eclipse_setup:
            case eclipse_unsetup:
            case fetch_source:
                return Scope.POKE;
            case build_release:
            case build_clean:
                return Scope.MAIN;
        }
        throw new Error();
    }

    public Scope getBuilderScope() {
        return getScope();
    }
}
