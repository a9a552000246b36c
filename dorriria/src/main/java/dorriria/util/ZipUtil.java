/*
 * Writes a directory tree into a zip archive, recursing through subdirectories and naming each
 * entry by its path below the archived directory's parent.
 */
package dorriria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips dir into archive; the entries start with the name of dir.
     */
    public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            add(out, dir, dir.getName());
        }
    }

    private static void add(ZipOutputStream out, File f, String entryName) throws IOException {
        if (f.isDirectory()) {
            // A name ending in "/" marks a directory entry in zip files, so empty directories are
            // kept too.
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            File[] fs = f.listFiles();
            if (fs != null) {
                for (File c : fs) {
                    // Entry names are joined with "/" whatever the platform separator: a directory
                    // "out" holding a.txt gives "out/" and "out/a.txt".
                    add(out, c, entryName + "/" + c.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(entryName));
            Files.copy(f.toPath(), out);
            out.closeEntry();
        }
    }
}
