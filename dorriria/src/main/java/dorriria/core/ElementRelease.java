/*
 * Ties a configured element to its release file and a WorkMarker built on that file; the file is
 * canonicalized before the marker is created, so both use the same path.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

public class ElementRelease< P extends Element > {
    
    public final ElementC< P > cElement ;
    private final File file ;
    private final WorkMarker workMarker ;
    
    public ElementRelease( ElementC cElement, File file ) {
        this.cElement = cElement ;
        this.file = FileUtil.canonicalFile( file ) ;
        this.workMarker = new WorkMarker( getFile() ) ;
    }
    
    public File getFile() {
        return file ;
    }
    
    public WorkMarker getWorkMarker() {
        return workMarker ;
    }
    
}
