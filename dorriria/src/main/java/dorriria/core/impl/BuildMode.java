/*
 * The two build modes, each with a code string equal to its constant name.
 */
package dorriria.core.impl;

public enum BuildMode {
    eclipse("eclipse"),
    build("build");

    public final String code;

    BuildMode(String code) {
        this.code = code;
    }
}
