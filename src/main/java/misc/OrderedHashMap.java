package misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A HashMap that also remembers the order in which its keys were first put; getKeys returns them
 * in that order.
 */
public class OrderedHashMap<K, V> extends HashMap<K, V> {

    private final ArrayList<K> keys = new ArrayList<>();

    @Override
    public V put(K key, V value) {
        if (!containsKey(key)) {
            keys.add(key);
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Another ordered map is copied in its own key order.
        Iterable<? extends K> order = map instanceof OrderedHashMap
                ? ((OrderedHashMap<? extends K, ? extends V>) map).getKeys() : map.keySet();
        for (K key : order) {
            put(key, map.get(key));
        }
    }

    @Override
    public V remove(Object key) {
        keys.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }

    public List<K> getKeys() {
        return keys;
    }
}
