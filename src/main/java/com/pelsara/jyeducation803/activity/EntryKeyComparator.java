/*
 * Orders Map.Entry objects by their keys in natural string order: the first key's toString is
 * compared with the second key taken as a String.
 */
package com.pelsara.jyeducation803.activity;

import java.util.Comparator;
import java.util.Map;

/**
 * 按键比较 Map.Entry
 */
final class EntryKeyComparator implements Comparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        Map.Entry rec1 = (Map.Entry) obj1;
        Map.Entry rec2 = (Map.Entry) obj2;

        String v1 = rec1.getKey().toString();
        String v2 = (String) rec2.getKey();
        return v1.compareTo(v2);
    }
}
