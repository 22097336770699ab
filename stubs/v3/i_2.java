/*
 * Stand-in for an immutable list (not the real library): p(item) is a list of that one item.
 */
package v3;

import java.util.AbstractList;

public class i_2<E> extends AbstractList<E> {
    private final E item;

    private i_2(E item) {
        this.item = item;
    }

    public static <E> i_2<E> p(E item) {
        return new i_2<>(item);
    }

    @Override
    public E get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
