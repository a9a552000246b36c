package dorriria.base;

/**
 * The kinds of plugin a build-plugin meta file can declare.
 */
public enum BuildPluginType {
    BUILDER,
    ASSEMBLER,
    REPO,
    COMPAT;

    /**
     * System plugins are installed under the home's system/plugins, not registered with a run.
     */
    public boolean isSystemPlugin() {
        return this == REPO || this == COMPAT;
    }
}
