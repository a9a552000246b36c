package dorriria.api;

import java.io.File;
import java.util.Collection;

/**
 * One named input of an assembler.
 */
public interface IInput {

    /**
     * The files passed to the assembler under this input.
     */
    Collection<File> getArtifacts();
}
