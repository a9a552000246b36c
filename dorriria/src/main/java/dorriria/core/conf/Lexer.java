/*
 * Tokenizer for the configuration expression syntax, reading characters through a SmartReader. It
 * recognizes "!", "(", ")", ",", "->", ";", "|", the special "[any]" and identifiers, and returns
 * END at end of input. For NAME tokens, nextToken leaves the identifier text in string. Tokens
 * pushed back with pushBackToken or pushBack are returned last-in first-out before any new input
 * is read, so peek can look ahead without consuming.
 */
package dorriria.core.conf;

import dorriria.core.util.SmartReader;

import java.io.IOException;
import java.io.Reader;

public class Lexer {

    protected Token op;
    protected String string = null;
    protected String sourceName;
    protected int parserLine;
    protected SmartReader in;

    public Lexer(Reader r) {
        in = new SmartReader(r);
    }

    /**
     * Builds the error with the reader's current line and column appended to sourceName.
     */
    protected ConfExprException le(String msg) {
        return new ConfExprException("[lexing error] " + msg + " at " + sourceName + ":" + in.line() + ":" + in.col());
    }

    protected Token throwle(String msg) throws ConfExprException {
        throw le(msg);
    }

    /**
     * Reads identifier characters until the first non-identifier character, then unreads it so the
     * next token starts there.
     */
    protected Token getIdentifier(int c) throws IOException {
        in.startString();
        while (Character.isJavaIdentifierPart((char) (c = in.read())))
            ;
        in.unread();
        String identifier = in.getString();
        string = identifier;
        return Token.NAME;
    }

    protected Token getSpecialVar() throws IOException, ConfExprException {
        in.read(); // consume "["
        in.startString();
        // Only "[any]" is accepted; any other name, or a missing ']', raises a lexing error.
        while (Character.isJavaIdentifierPart((char) in.read()))
            ;
        in.unread();
        String special = in.getString();
        if (in.read() != ']')
            throw le("Expected closing ']'");
        if ("any".equals(special))
            return Token.ANY;
        throw le("Invalid special '[" + special + "]'");
    }

    protected Token _getToken() throws IOException, ConfExprException {
        int c;

        // Skips spaces, tabs, form feeds, vertical tabs and line breaks, so token boundaries never
        // depend on whitespace.
        do {
            c = in.read();
        } while (c == ' ' || c == '\t' || c == '\f' || c == 0xb || c == '\n' || c == '\r');

        switch (c) {
        case -1:
            return Token.END;
        case '!':
            return Token.BANG;
        case '(':
            return Token.LP;
        case ')':
            return Token.RP;
        case ',':
            return Token.COMMA;
        case '-':
            // '-' is valid only as the first half of "->"; any other following character is an
            // error.
            if (!in.match('>'))
                return throwle("-" + in.peek() + " is not a valid token");
            return Token.MAP;
        case ';':
            return Token.SEMI;
        case '[':
            return getSpecialVar();
        case '|':
            return Token.OR;
        case '\\':
            return getIdentifier(c);
        default:
            if (Character.isJavaIdentifierStart((char) c)) {
                return getIdentifier(c);
            }

            throw le("illegal character: '" + ((char) c) + "'");
        }
    }

    /**
     * Three parallel stacks hold each pushed-back token, its string and the line it was read on.
     */
    private int pushBackDepth = 0;
    private Token[] pushBackInts = new Token[3];
    private Object[] pushBackObjects = new Object[3];
    private int[] pushBackLines = new int[3];

    public final void pushBackToken(Token op, Object obj) {
        // Grows by doubling once the depth reaches length - 1, for example from 3 to 6 slots when
        // the depth reaches 2.
        if (pushBackDepth >= pushBackInts.length - 1) {
            Token[] newInts = new Token[pushBackInts.length * 2];
            System.arraycopy(pushBackInts, 0, newInts, 0, pushBackInts.length);
            pushBackInts = newInts;

            Object[] newObjects = new Object[pushBackObjects.length * 2];
            System.arraycopy(pushBackObjects, 0, newObjects, 0, pushBackObjects.length);
            pushBackObjects = newObjects;

            int[] newLines = new int[pushBackLines.length * 2];
            System.arraycopy(pushBackLines, 0, newLines, 0, pushBackLines.length);
            pushBackLines = newLines;
        }

        pushBackInts[pushBackDepth] = op;
        pushBackObjects[pushBackDepth] = obj;
        pushBackLines[pushBackDepth] = parserLine;
        ++pushBackDepth;
    }

    public final void pushBack() {
        // Re-pushes the current token with its identifier text, so the next nextToken returns
        // exactly what was just read.
        pushBackToken(op, string);
    }

    public final Token peek() throws IOException, ConfExprException {
        Token ret = nextToken();
        pushBack();
        return ret;
    }

    public final Token nextToken() throws IOException, ConfExprException {
        // string is cleared first, so it is non-null only for tokens that carry text.
        string = null;
        if (pushBackDepth == 0) {
            Token r = op = _getToken();
            parserLine = in.line();
            return r;
        } else {
            --pushBackDepth;
            op = pushBackInts[pushBackDepth];
            // A pushed-back object that is not a String leaves string null.
            if (pushBackObjects[pushBackDepth] != null) {
                string =
                        ((pushBackObjects[pushBackDepth] instanceof String) ? (String) pushBackObjects[pushBackDepth] :
                                null);
            }
            parserLine = pushBackLines[pushBackDepth];
            return op;
        }
    }
}
