package dorriria.core.util;

import dorriria.base.DorriRiaException;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements a very basic String templating utility. It supports replacing
 * variables like:
 * 
 * <pre>
 * &quot;/foo/bar/{name}.txt&quot;
 * </pre>
 * 
 * with model values. Variables can be written with a prefix:
 * 
 * 
 * <pre>
 * &quot;/foo/bar/{.|name}.txt&quot;
 * </pre>
 * 
 * This means that if the variable is defined, then the prefix will appear
 * before it. If the variable does not exist, then the prefix does not appear.
 * This way you can write:
 * 
 * <pre>
 * &quot;/java{/|package}/{name}.java&quot;
 * </pre>
 * 
 * And have the package nicely appear only if it is not empty:
 * 
 * <pre>
 *  /java/a/b/c/ClassOne.java
 *  /java/ClassTwo.java
 * </pre>
 * 
 * 
 */
public class NameTemplate {

    /**
     * Held by reference and changed in place by removeVar, append, appendVar and appendText, so
     * any list passed to the constructor must be modifiable.
     */
    private final List<Token> tokens;

    public NameTemplate(List<Token> tokens) {
        this.tokens = tokens;
    }

    /** Returns true if the variable exists in the list of tokens */
    public boolean hasVar(String name) {
        for (Token t : tokens) {
            if (t instanceof Token.Var) {
                Token.Var v = (Token.Var) t;
                if (name.equals(v.name)) return true;
            }
        }
        return false;
    }

    /**
     * Removes every variable with this name, not only the first one; a prefix stored with that
     * variable goes with it.
     */
    public void removeVar(String name) {
        for (Iterator<Token> iterator = tokens.iterator(); iterator.hasNext();) {
            Token t = iterator.next();
            if (t instanceof Token.Var) {
                Token.Var v = (Token.Var) t;
                if (v.name.equals(name)) {
                    iterator.remove();
                }
            }
        }
    }

    public void append(NameTemplate s) {
        // Copies the other template's token objects into this list, so both templates share the
        // same Text and Var instances after this call.
        tokens.addAll(s.tokens);
    }

    public void appendVar(String prefix, String name) {
        this.tokens.add(new Token.Var(prefix, name));
    }

    public void appendText(String name) {
        this.tokens.add(new Token.Text(name));
    }

    /**
     * Combines the name template and the given model into the result string.
     */
    public String apply(Model model) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            // Tokens write in list order, so text and variables come out in the order they were
            // parsed or appended.
            t.process(sb, model);
        }
        return sb.toString();
    }

    public static NameTemplate parse(String template) throws DorriRiaException {
        try {
            Parser p = new Parser(new StringReader(template));
            p.parse();
            return new NameTemplate(p.tokens);
        } catch (IOException e) {
            // Reading from a StringReader is not expected to fail, so an IOException is treated as
            // a program fault rather than a template problem.
            throw new Error(e);
        } catch (ParseException e) {
            throw DorriRiaException.newProblem("Invalid expression '" + template + "': " + e.getMessage());
        }
    }

    /**
     * Contract for objects passed to NameTemplate.apply(). The NameTemplate
     * uses this object to lookup values for variables.
     */
    public interface Model {
        /** Returns the value to replace for the named variable. */
        String getValue(String name);
    }

    /**
     * A token is either text to be output or a variable for which to lookup a
     * value.
     */
    static abstract class Token {
        public abstract void process(StringBuilder sb, Model model);
        static class Text extends Token {
            final String value;
            Text(String value) {
                this.value = value;
            }

            @Override
            public void process(StringBuilder sb, Model model) {
                sb.append(value);
            }

            public String toString() {
                return "(T)"+value;
            }        
        }

        static class Var extends Token {
            final String prefix, name;

            Var(String prefix, String name) {
                this.prefix = prefix;
                this.name = name;
            }

            @Override
            public void process(StringBuilder sb, Model model) {
                String value = model.getValue(name);
                // An empty value is handled like a missing one: neither the value nor its prefix
                // is written. For "{/|package}", an empty package gives "" and "a/b" gives "/a/b".
                if (!StringUtil.isEmptyString(value)) {
                    if (prefix != null) sb.append(prefix);
                    sb.append(value);
                }
            }

            public String toString() {
                if (prefix == null) {
                    return "(V){" + name + "}";
                } else {
                    return "(V){" + prefix + "|" + name + "}";
                }
            }        

        }
    }

    public static class ParseException extends Exception {
        ParseException(String msg) {
            super(msg);
        }
    }

    private static class Parser {

        private final List<Token> tokens;
        private final PushbackReader reader;
        private StringBuilder acc;

        Parser(Reader r) {
            this.tokens = new LinkedList<Token>();
            this.reader = new PushbackReader(r);
            this.acc = new StringBuilder();
        }

        private int read() throws IOException {
            return reader.read();
        }

        private int peek() throws IOException {
            int c = read();
            // Pushes the char straight back; at end of input this unreads -1, which PushbackReader
            // stores as the char 0xFFFF. The loop in parse stops on that peek, so nothing more is
            // read after it.
            reader.unread(c);
            return c;
        }

        private void unread(int c) throws IOException {
            // End of input (-1) is never pushed back, so the next read reports end of input again.
            if (c != -1) reader.unread(c);
        }

        private ParseException error(String msg) {
            return new ParseException(msg);
        }

        List<Token> parse() throws IOException, ParseException {
            int c;
            // Each pass takes one whole Text or Var token. On empty input no token is made and the
            // template renders as "".
            while ((c = peek()) != -1) {
                tokens.add(parseTextOrVar((char) c));
            }
            return this.tokens;
        }

        private Token parseTextOrVar(char c) throws IOException, ParseException {
            if (c == '{') {
                return parseVar();
            } else {
                return parseText();
            }
        }

        private Token parseText() throws IOException {
            acc.setLength(0);
            int c;
            while (true) {
                c = read();
                // '{' ends the text run and is pushed back, so parseVar then sees it as its first
                // char. A '}' or '|' outside braces is plain text.
                if (c == -1 || c == '{') {
                    break;
                } else {
                    acc.append((char) c);
                }
            }
            unread(c);
            return new Token.Text(acc.toString());
        }

        private Token parseVar() throws IOException, ParseException {
            // The accumulator is shared by all parse methods and reset at the start of each token.
            acc.setLength(0);
            int c = read();
            assert '{' == c;
            while (true) {
                c = read();
                if (c == -1) {
                    throw error("Unterminated variable: {" + acc.toString());
                } else if (c == '}') {
                    // "{name}" yields a Var whose prefix is null, so nothing is written before the
                    // value.
                    return new Token.Var(null, acc.toString());
                } else if (c == '|') {
                    // Only the first '|' splits prefix and name. Later '|' chars, and any '{'
                    // inside the braces, become part of the name.
                    return parseVarAfterPrefix(acc.toString());
                } else {
                    acc.append((char) c);
                }
            }
        }

        private Token parseVarAfterPrefix(String prefix) throws IOException, ParseException {
            acc.setLength(0);
            while (true) {
                int c = read();
                if (c == -1) {
                    throw error("Unterminated variable: {" + prefix + "|" + acc.toString());
                } else if (c == '}') {
                    return new Token.Var(prefix, acc.toString());
                } else {
                    acc.append((char) c);
                }
            }
        }
    }

}
