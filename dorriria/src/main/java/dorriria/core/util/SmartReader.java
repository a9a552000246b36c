package dorriria.core.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over the whole text with one-step unread, look-ahead, and capture of the text read since
 * a mark, keeping track of line and column.
 */
public class SmartReader {

    /**
     * The whole input is read into memory up front, so position, line and column can be worked out
     * from the string itself.
     */
    private final String text;
    private int pos = 0;
    private int stringStart = 0;

    public SmartReader(Reader r) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[1024];
            for (int n; (n = r.read(buf)) != -1;) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            // An IOException becomes an unchecked Error, so callers need not declare it.
            throw new Error(e);
        }
        text = sb.toString();
    }

    /**
     * @return the next character, or -1 at the end; a read at the end still counts for unread
     */
    public int read() {
        int c = pos < text.length() ? text.charAt(pos) : -1;
        // pos moves on even past the end, so an unread after reading -1 returns exactly to the
        // end; consumed() and getString() clamp pos to the text length.
        pos++;
        return c;
    }

    public void unread() {
        pos--;
    }

    /**
     * @return the next character without consuming it, or (char) -1 at the end
     */
    public char peek() {
        return pos < text.length() ? text.charAt(pos) : (char) -1;
    }

    /**
     * Consumes the next character if it is c.
     */
    public boolean match(char c) {
        if (pos < text.length() && peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Starts capturing with the character read last.
     */
    public void startString() {
        // Must follow a read, so that the captured text begins with the character just read.
        stringStart = pos - 1;
    }

    /**
     * @return the text from the capture start up to what has been read
     */
    public String getString() {
        return text.substring(stringStart, Math.min(pos, text.length()));
    }

    private int consumed() {
        return Math.min(pos, text.length());
    }

    /**
     * @return the line of the position, starting at 1
     */
    public int line() {
        int r = 1;
        // Newlines are counted from the start on every call, so the cost grows with the position.
        for (int i = 0; i < consumed(); i++) {
            if (text.charAt(i) == '\n') {
                r++;
            }
        }
        return r;
    }

    /**
     * @return the column of the position, starting at 1
     */
    public int col() {
        // Example: in "ab\ncd" after reading "ab\nc", consumed is 4 and the last newline is at 2,
        // giving column 2. With no newline before, lastIndexOf gives -1, so column 1 at the start.
        return consumed() - text.lastIndexOf('\n', consumed() - 1);
    }
}
