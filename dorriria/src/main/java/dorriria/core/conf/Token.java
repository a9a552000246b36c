/*
 * Token kinds passed from the configuration lexer to the parser; END marks end of input.
 */
package dorriria.core.conf;

public enum Token {
    ANY, NAME, 
    LP, RP, 
    COMMA, BANG, OR, 
    MAP, 
    SEMI, 
    END
}
