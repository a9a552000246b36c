/*
 * Recursive-descent parser that turns configuration text into ConfExpr conditions, ConfSet name
 * lists and ConfMapping rules. It reads tokens through the inherited peek and nextToken, and takes
 * a NAME's text from the inherited string field. Each static entry point builds a fresh Parser
 * over the source and requires END after the parsed form. A mapping is a list of items split by
 * SEMI; each item is a condition, then optionally MAP and a set. Conditions are parsed by
 * precedence climbing: precedence ranks the tokens, and continueExpr joins OR into Or and COMMA
 * into And.
 */
package dorriria.core.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Parser extends Lexer {

    final Stack<Object> stack = new Stack<>();
    final String source;

    /**
     * Builds an error tagged with the lexer's sourceName and parserLine, so it reports the
     * position the lexer has reached when it is called.
     */
    ConfExprException pe(String msg) {
        return new ConfExprException("[parsing error]" + msg + " at " + sourceName + ":" + parserLine);
    }

    public Parser(String source) {
        super(new StringReader(source));
        this.source = source;
    }

    /**
     * There is no null case here. An IOException from reading is rethrown as Error, so callers
     * only handle ConfExprException.
     */
    public static ConfMapping parseConfMapping(String source) throws ConfExprException {
        try {
            return new Parser(source).expectMapping();
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    public static ConfExpr parseConfExpr(String source) throws ConfExprException {
        try {
            // Missing expression text means no condition, so it yields ConfExpr.TRUE rather than
            // an error.
            if ( source==null) {
                return  ConfExpr.TRUE;
            }
            return new Parser(source).expectExpr(Token.END);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    public static ConfSet parseConfSet(String source) throws ConfExprException {
        try {
            // Missing set text yields the empty set.
            if ( source==null) {
                return  ConfSet.EMPTY;
            }
            return new Parser(source).expectSet(Token.END);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /**
     * END must follow the last item, and "a->x;b->y" gives two items. Empty text, or a trailing
     * SEMI, leaves an item that starts at END, and that item is rejected.
     */
    private ConfMapping expectMapping() throws IOException, ConfExprException {
        List<ConfMapping.Item> items = new LinkedList<>();
        items.add(expectMappingItem());
        while (peek() == Token.SEMI) {
            nextToken();
            items.add(expectMappingItem());
        }
        expectNext(Token.END);
        return new ConfMapping(items);
    }

    private ConfMapping.Item expectMappingItem() throws IOException, ConfExprException {
        Token t = peek();
        // An item may not start with RP or END, but it may start with MAP: "->x" is an item whose
        // condition is TRUE, because expectExpr returns TRUE at MAP. This error carries no
        // location, since it does not go through pe.
        if (isExprEnd(t)) {
            if (t != Token.MAP) {
                throw new ConfExprException("Empty expression not allowed");
            }
        }
        ConfExpr expr = expectExpr();
        ConfSet set;
        // Without MAP, the item maps its condition to the empty set, as with "a" alone.
        if (peek() == Token.MAP) {
            nextToken();
            set = expectSet();
        } else {
            set = ConfSet.EMPTY;
        }
        return new ConfMapping.Item(expr, set);
    }

    /**
     * Used for the top-level expression with END and for parenthesised groups with RP; this method
     * consumes the closing token.
     */
    private ConfExpr expectExpr(Token end) throws IOException, ConfExprException {
        ConfExpr r = expectExpr();
        expect(end, nextToken());
        return r;
    }
    
    private boolean isExprEnd(Token t) {
        switch (t) {
            case RP:
            case MAP:
            case END:
                return true;
        }
        return false;
    }
    
    /**
     * An expression that ends at once (RP, MAP or END next) is TRUE, so "()" parses as TRUE.
     * Otherwise parsing starts at LP's precedence 0, the lowest level, so every operator may join.
     */
    private ConfExpr expectExpr() throws IOException, ConfExprException {
        if (isExprEnd(peek())) {
            return ConfExpr.TRUE;
        }
        return expectExpr(precedence(Token.LP));
    }

    /**
     * Keeps extending the left operand until continueExpr hands back the same object. The identity
     * test works because each successful continuation builds a new Or or And node.
     */
    private ConfExpr expectExpr(int minPrecedence) throws IOException, ConfExprException {
        ConfExpr r = startExpr(minPrecedence);
        for (;;) {
            ConfExpr r2 = continueExpr(minPrecedence, r);
            if (r == r2) {
                return r2; // continuation did not proceed, exit
            }
            r = r2;
        }
    }

    private ConfExpr startExpr(int minPrecedence) throws IOException, ConfExprException {
        Token t = nextToken();
        switch (t) {
            case ANY:
                return ConfExpr.TRUE;
            // A name is offered to continueExpr at the caller's level right away, so startExpr may
            // already return a combined Or or And.
            case NAME: {
                ConfExpr.Conf conf = new ConfExpr.Conf(string);
                return continueExpr(minPrecedence, conf);
            }
            // A parenthesised group restarts at precedence 0 and must close with RP.
            case LP:
                return expectExpr(Token.RP);
            // The operand is parsed at BANG's precedence 3, which is above both operators. So
            // "!a|b" stops at OR (2 < 3) and becomes Or(Not(a), b).
            case BANG:
                return new ConfExpr.Not(expectExpr(precedence(Token.BANG)));
        }
        // Any other token where an operand belongs, such as RP, MAP, SEMI or END, is a located
        // parse error.
        throw pe("Unexpected token: " + t);
    }

    /**
     * @return The result expression, or the given "a" if expression could not
     * be continued.
     */
    private ConfExpr continueExpr(int minPrecedence, ConfExpr a) throws IOException, ConfExprException {
        Token t = peek();
        int nextPrecedence = precedence(t);
        // Tokens ranked below the current level end this operand. Every non-operator ranks -1, so
        // END, RP, MAP, SEMI and NAME always stop here.
        if (minPrecedence > nextPrecedence) {
            return a;
        }
        if (isContinueExpr(t)) {
            nextToken();
            // The right side is parsed at the operator's own level, so equal operators group to
            // the right. OR ranks above COMMA and so binds tighter: "a,b|c" becomes And(a, Or(b,
            // c)), and "a|b|c" becomes Or(a, Or(b, c)).
            ConfExpr b = expectExpr(nextPrecedence);
            if (t == Token.OR) {
                return new ConfExpr.Or(a, b);
            } else {
                return new ConfExpr.And(a, b);
            }
        } else {
            return a;
        }
    }

    /**
     * END must follow the set, so any text after the list is rejected.
     */
    private ConfSet expectSet(Token end) throws IOException, ConfExprException {
        ConfSet r = expectSet();
        expectNext(Token.END);
        return r;
    }

    /**
     * Reads an optional first NAME, then NAMEs each preceded by COMMA. An empty list yields an
     * empty built set. A COMMA not followed by NAME is an error.
     */
    private ConfSet expectSet() throws IOException, ConfExprException {
        ConfSet.Builder b = new ConfSet.Builder();
        Token t = peek();
        if (t == Token.NAME) {
            nextToken();
            b.add(string);
        }
        while (peek() == Token.COMMA) {
            nextToken();
            expectNext(Token.NAME);
            b.add(string);
        }
        return b.build();
    }
    
    private void expectNext(Token expected) throws ConfExprException, IOException {
        expect(expected, nextToken());
    }
    
    private void expect(Token expected, Token actual) throws ConfExprException {
        if (expected != actual) {
            throw pe("Expected " + expected + ", got " + actual);
        }
    }

    /**
     * OR and COMMA are the only binary operators; continueExpr turns OR into Or and COMMA into
     * And.
     */
    static boolean isContinueExpr(Token t) {
        if (t == Token.OR  ||  t == Token.COMMA) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ranks from loosest to tightest: LP 0 as the starting level, then COMMA, OR and BANG. Every
     * other token gets -1 and so never continues an expression.
     */
    static int precedence(Token t) {
        switch (t) {
            case LP:
                return 0;
            case COMMA:
                return 1;
            case OR:
                return 2;
            case BANG:
                return 3;
            default:
                return -1;
        }
    }
}
