/*
 * Parses JSON objects with the json-simple parser and writes any value it supports as JSON text.
 */
package dorriria.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil {

    /**
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public static Map readMap(String json) {
        try {
            // The parser returns a Map for an object, but a List or a plain value for other JSON,
            // so the cast is what rejects non-objects.
            return (Map) new JSONParser().parse(json);
        } catch (ParseException | ClassCastException e) {
            throw new IllegalArgumentException("Not a JSON object: " + e);
        }
    }

    /**
     * Closes the reader.
     */
    public static <T> Map<String, T> readMap(Reader reader) throws IOException {
        try (Reader r = reader) {
            // A JSON array fails the cast with ClassCastException, which is not caught here,
            // unlike in the String form.
            return (Map<String, T>) new JSONParser().parse(r);
        } catch (ParseException e) {
            throw new IOException("Not a JSON object: " + e);
        }
    }

    public static void writeObject(File f, Object o) throws IOException {
        // FileWriter writes in the platform default charset, and the other overload closes it.
        writeObject(new FileWriter(f), o);
    }

    /**
     * Closes the writer.
     */
    public static void writeObject(Writer writer, Object o) throws IOException {
        try (Writer w = writer) {
            JSONValue.writeJSONString(o, w);
        }
    }
}
