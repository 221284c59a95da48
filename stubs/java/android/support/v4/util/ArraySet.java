// Stands in for the Android support library's ArraySet (not available here): a set kept in one
// array list, small and without hashing tables.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E element) {
        // Linear search; ArraySet binary-searches hash codes.
        return !items.contains(element) && items.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
