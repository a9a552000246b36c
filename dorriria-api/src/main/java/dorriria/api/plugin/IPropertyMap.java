/*
 * Named property values handed to a plugin, read and written by key.
 */
package dorriria.api.plugin;

public interface IPropertyMap {

    Iterable<String> listKeys();

    Object get( String key );

    void put( String key, Object value );
}
