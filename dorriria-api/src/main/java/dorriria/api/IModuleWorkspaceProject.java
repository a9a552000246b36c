package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * This interface governs the workspace project file from build workspace
 */
public interface IModuleWorkspaceProject extends IModuleProject {

    /**
     * @return collection of all workspace dependencies within current scope
     */
    Collection<IModuleWorkspaceProject> getWorkspaceDependencies( Scope scope );

    /**
     * add COPY WARNING ! lines for all parent ignores entries of this project
     */
    void addIgnores( String ... ignores );

    /**
     * @return file from project or from its parent, if it exists and null otherwise.
     */
    File getProjectFile( String fileName );

    /**
     * @return null, if the file does not exist, otherwise, it returns the file as String
     */
    String readProjectFile( String fileName ) throws IOException;

    /**
     * write file to project
     */
    void writeProjectFile( String fileName, String content ) throws IOException;

    /**
     * @param masterPath master path from where the project should be built
     * @param masterScope scope of the master project
     * @return path to artifact within scope, being relative to provided master path
     */
    String getArtifactPath( String masterPath, Scope masterScope, String filter );

    /**
     * @return project as eclipse project
     */
    IEclipseProject asEclipseProject();
}
