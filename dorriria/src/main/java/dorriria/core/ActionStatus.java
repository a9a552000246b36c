/*
 * The state of an action; its display string is the constant name.
 */
package dorriria.core;

public enum ActionStatus {
    todo,
    done,
    dirty;

    public String displayString() {
        return name();
    }
}
