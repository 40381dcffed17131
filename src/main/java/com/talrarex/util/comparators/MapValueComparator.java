package com.talrarex.util.comparators;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map by their values in that map (texts ignoring letter case, nulls
 * first), and keys with equal values by the keys themselves, so that no two keys count as equal
 * in a sorted map. The map must hold every key compared.
 */
public class MapValueComparator implements Comparator<String> {

    private final Map<String, String> map;

    public MapValueComparator(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public int compare(String key1, String key2) {
        String value1 = map.get(key1);
        String value2 = map.get(key2);
        int byValue;
        if (value1 == null || value2 == null) {
            // A key missing from the map counts like a null value and sorts before any text.
            byValue = value1 == null ? (value2 == null ? 0 : -1) : 1;
        } else {
            byValue = value1.compareToIgnoreCase(value2);
        }
        // Without the key tie-break, "a"->"X" and "b"->"x" would compare equal, and a sorted map
        // would keep only one of them.
        return byValue != 0 ? byValue : key1.compareTo(key2);
    }
}
