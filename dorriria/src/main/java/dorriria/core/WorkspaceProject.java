/*
 * Eclipse-mode project base that keeps the selected configuration set in a ".configuration" file
 * in the project part. It records whether the selection differs from the stored one, which
 * isProjectDirty reports.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class WorkspaceProject<P extends Element> extends Project<P> {

    private boolean configurationChange = false;

    public WorkspaceProject(ElementC cElement) {
        super(cElement);
    }

    public void setup() throws Exception {
        // Keeps the configuration file and Eclipse metadata out of the part's tracked content.
        cElement.getPart().addIgnores(CollectionUtil.newList(CONF_FILENAME, ".project", ".settings", "gen", ".classpath"));
    }

    public void unsetup() throws Exception {
        getPart().getFile(".project").delete();
    }

    public boolean isProjectDirty() {
        return configurationChange;
    }

    @Override
    public BuildMode mode() {
        return BuildMode.eclipse;
    }

    private static final String CONF_FILENAME = ".configuration";

    /**
     * The old file is read and deleted first. A new one is written only for a non-empty selection,
     * so an empty selection leaves no file and reads back as ConfSet.EMPTY next time. The dirty
     * flag compares old and new sets.
     */
    public void storeConfiguration() throws IOException {
        File f = getPart().getFile(CONF_FILENAME);
        ConfSet old;
        if (f.exists()) {
            old = ConfSet.fromJson(IOUtil.fileToString(f));
            FileUtil.deleteOrFail(f);
        } else
            old = ConfSet.EMPTY;

        if (!getConfigurationSelected().isEmpty())
            IOUtil.stringToFile(getConfigurationSelected().asJson(), f);

        configurationChange = !old.equals(getConfigurationSelected());
    }

}
