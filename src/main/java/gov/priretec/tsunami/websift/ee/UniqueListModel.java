package gov.priretec.tsunami.websift.ee;

import java.util.Collection;

import javax.swing.DefaultListModel;

/**
 * A DefaultListModel that holds each element once: adding an element already present does
 * nothing. insertElement puts an element at its place in the natural order.
 */
public class UniqueListModel<T extends Comparable<? super T>> extends DefaultListModel<T> {

    public UniqueListModel() {
    }

    public UniqueListModel(Collection<? extends T> c) {
        for (T t : c) {
            addElement(t);
        }
    }

    @Override
    public void addElement(T t) {
        if (!contains(t)) {
            super.addElement(t);
        }
    }

    @Override
    public void add(int index, T t) {
        if (!contains(t)) {
            super.add(index, t);
        }
    }

    /** inserts t before the first element that is greater */
    public void insertElement(T t) {
        int i = 0;
        while (i < size() && get(i).compareTo(t) <= 0) {
            i++;
        }
        add(i, t);
    }

    /** removes the elements at the given indices, given in ascending order */
    public void removeIndices(int[] indices) {
        for (int k = indices.length - 1; k >= 0; k--) {
            remove(indices[k]);
        }
    }
}
