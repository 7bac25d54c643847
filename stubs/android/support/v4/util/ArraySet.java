// Stand-in for the support library's ArraySet: a small Set kept in one array list, which suits
// the handful of entries the app holds.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        if (items.contains(item)) {
            return false;
        }
        return items.add(item);
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order, not ArraySet's hash order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
