/*
 * Stores plugin properties in a linked hash map, so listKeys gives first-put order and putting a
 * key again replaces its value but keeps its place.
 */
package dorriria.api.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys are listed in the order they were first put.
 */
public class DefaultPropertyMap implements IPropertyMap {

    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Iterable<String> listKeys() {
        return map.keySet();
    }

    @Override
    public Object get( String key ) {
        return map.get( key );
    }

    @Override
    public void put( String key, Object value ) {
        map.put( key, value );
    }
}
