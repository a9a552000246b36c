package dorriria.core.util;

import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

/**
 * Simple object test for when work has been completed.
 * 
 * 
 */
public class WorkMarker {

    private final File file;
    private final File marker;

    public WorkMarker(File file) {
        this.file = file;
        // The marker sits next to the file: "out/a.jar" gives "out/a.jar.inprogress".
        this.marker = new File(file.getParent(), file.getName() + ".inprogress");
    }

    /**
     * Returns true if the file exists and the in progress marker
     * does not exist.
     */
    public boolean isComplete() {
        // Work counts as done only when the output exists and no marker is left, so an interrupted
        // run that left its marker is not complete.
        return file.exists() && !marker.exists();
    }

    /**
     * Returns true if the in progress marker exists.
     */
    public boolean isInProgress() {
        return marker.exists();
    }

    public void create() {
        try {
            File parent = marker.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            IOUtil.stringToFile("", marker);
        } catch (IOException e) {
            throw new Error("Could not create work marker: " + marker + "\n " + e.getMessage());
        }
    }

    public void remove() {
        // Throws if the marker is already gone, so remove must follow a create that succeeded.
        if (!marker.delete()) {
            throw new Error("Could not delete work marker: " + marker);
        }
    }

}
