package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class FileUtil {

    private static final String TIMESTAMP_FILENAME = "timestamp";

    public static File canonicalFile(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            // When the canonical path cannot be resolved, the absolute path is used, with links
            // left unresolved.
            return f.getAbsoluteFile();
        }
    }

    /**
     * Copies one file, creating the target's directory as needed; the copy is as new as the time
     * it is made, so date checks see it as newer than the build's inputs.
     */
    public static void copy(File from, File to) throws IOException {
        mkdirOrFail(to.getAbsoluteFile().getParentFile());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the contents of the directory from into toDir, taking only what filter accepts.
     */
    public static void copy(File from, File toDir, FileFilter filter) throws IOException {
        File[] fs = from.listFiles(filter);
        // listFiles gives null when from is not a directory or cannot be read; then nothing is
        // copied and toDir is not created.
        if (fs == null) {
            return;
        }
        mkdirOrFail(toDir);
        for (File f : fs) {
            File to = new File(toDir, f.getName());
            if (f.isDirectory()) {
                // The filter is applied to directories as well, so a rejected directory is not
                // entered.
                copy(f, to, filter);
            } else {
                copy(f, to);
            }
        }
    }

    /**
     * Copies a file or a whole directory into dir, keeping its name.
     */
    public static void copyToDir(File fileOrDir, File dir) throws IOException {
        File to = new File(dir, fileOrDir.getName());
        if (fileOrDir.isDirectory()) {
            copy(fileOrDir, to, ACCEPT_ALL);
        } else {
            copy(fileOrDir, to);
        }
    }

    public static void copyToDirIfNewer(File f, File dir) throws IOException {
        File to = new File(dir, f.getName());
        // Copies when the target is missing or older; equal times skip. A copy takes the current
        // time, so a second call right away skips.
        if (!to.exists() || to.lastModified() < f.lastModified()) {
            copy(f, to);
        }
    }

    /**
     * Merges the tree from into the tree to; files of the same path are replaced.
     */
    public static void mergeCopy(File from, File to) throws IOException {
        copy(from, to, ACCEPT_ALL);
    }

    /**
     * Accepts every file and directory.
     */
    private static final FileFilter ACCEPT_ALL = f -> true;

    /**
     * @return the latest modification time of f and everything below it, 0 when f does not exist
     */
    public static long deepLastModified(File f) {
        // Works on a file or a directory: a missing file gives 0, and listFiles gives null for
        // anything that is not a directory.
        long r = f.lastModified();
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                r = Math.max(r, deepLastModified(c));
            }
        }
        return r;
    }

    public static void deleteDir(File dir) {
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                deleteDir(f);
            }
        }
        // Also removes a plain file, since listFiles gives null for it.
        dir.delete();
    }

    public static void deleteOrFail(File f) throws IOException {
        if (!f.delete()) {
            throw new IOException("Could not delete: " + f);
        }
    }

    public static void mkdirOrFail(File dir) throws IOException {
        // An existing directory is accepted; mkdirs creates missing parents too, and fails when a
        // plain file stands at that path.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory: " + dir);
        }
    }

    /**
     * @return the date held in the timestamp file of dir (milliseconds), or null when there is none
     */
    public static Date readTimestampFile(File dir) {
        try {
            // Whitespace around the number is trimmed; content that is not a whole number, for
            // example "12x", gives null.
            return new Date(Long.parseLong(IOUtil.fileToString(new File(dir, TIMESTAMP_FILENAME)).trim()));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * "a.tar.gz" gives "gz"; null when the name has no suffix.
     */
    public static String fileSuffix(String name) {
        int dot = name.lastIndexOf('.');
        // "archive" gives null, "a." gives "", and ".bashrc" gives "bashrc".
        return dot == -1 ? null : name.substring(dot + 1);
    }

    /**
     * "module.xml" gives "module".
     */
    public static String removeSuffix(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last suffix is removed: "a.tar.gz" gives "a.tar".
        return dot == -1 ? name : name.substring(0, dot);
    }
}
