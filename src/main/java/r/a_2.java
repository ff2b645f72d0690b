package r;

import java.util.HashMap;

/**
 * A map from key to value; get returns null for a key that was never put.
 */
public class a_2<K, V> {
    private final HashMap<K, V> map = new HashMap<>();

    public void put( final K key, final V value ) {
        map.put( key, value );
    }

    public V get( final K key ) {
        return map.get( key );
    }
}
