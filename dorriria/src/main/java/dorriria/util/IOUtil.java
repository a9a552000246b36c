/*
 * Reads and writes whole files as UTF-8 text.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {

    public static String fileToString(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates the parent directories as needed.
     */
    public static void stringToFile(String s, File f) throws IOException {
        // The file is made absolute first, so a bare name such as "x.txt" still has a parent
        // directory to create.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
