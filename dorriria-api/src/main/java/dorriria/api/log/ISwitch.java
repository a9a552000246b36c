/*
 * A flag that callers read as on or off.
 */
package dorriria.api.log;

public interface ISwitch {

    boolean isOn();
}
