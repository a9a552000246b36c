/*
 * Extends the builder argument with per-artifact checked-in files and export, intermediate and
 * generated directories, plus archive names by type and a file filter.
 */
package dorriria.compat;

import dorriria.api.IBuilderArgument;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

public interface IBuilderArgumentInCompat extends IBuilderArgument {
    public Collection<File> getCheckedInArtifacts(String artifact);

    public File getExportDirectory(String artifact);

    public File getIntermediateDir(String artifact);

    public File getGenDirectory(String artifact);

    public String getArchiveName(String type);

    public FileFilter getFileFilter();
}
