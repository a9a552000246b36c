/*
 * Checked exception that carries only a message text.
 */
package dorriria.core.conf;

public class ConfExprException extends Exception {

    public ConfExprException(String msg) {
        super(msg);
    }
}
