package dorriria.base;

import java.io.File;

/**
 * Shows paths relative to the library or workspace they lie in.
 */
public interface PathJanitor {

    /**
     * Returns the display string for f, as used in class path listings.
     */
    String formatAsDisplayPath(File f);
}
