/*
 * Sends every addition through insertElementAt, which ignores the requested index and scans
 * linearly for the sorted position; addElement then selects the first item when nothing is
 * selected yet.
 */
package gov.priretec.tsunami.cmi;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model that keeps its items in order (natural order when comparable, else by
 * toString) as they are added.
 */
public class SortedComboBoxModel<E> extends DefaultComboBoxModel<E> {

    public SortedComboBoxModel(E[] items) {
        super();
        for (E e : items) {
            addElement(e);
        }
    }

    @Override
    public void addElement(E element) {
        insertElementAt(element, 0);
        if (getSize() == 1 && getSelectedItem() == null) {
            setSelectedItem(element);
        }
    }

    @Override
    public void insertElementAt(E element, int index) {
        int i = 0;
        // Using <= 0 places a new item after any equal ones, so equal items keep the order in
        // which they were added.
        while (i < getSize() && compare(getElementAt(i), element) <= 0) {
            i++;
        }
        super.insertElementAt(element, i);
    }

    @SuppressWarnings("unchecked")
    private int compare(E a, E b) {
        // Natural order is used only when b is of a's class; mixed types are compared by their
        // strings.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
