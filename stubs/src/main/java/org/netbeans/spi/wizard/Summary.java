/*
 * Stand-in for Summary of the wizard library (org.netbeans.spi.wizard), which no registry
 * serves here: the lines shown when a wizard has finished, with the object it made.
 */
package org.netbeans.spi.wizard;

public class Summary {

    private final String[] items;
    private final Object result;

    private Summary(String[] items, Object result) {
        this.items = items.clone();
        this.result = result;
    }

    public static Summary create(String[] items, Object result) {
        return new Summary(items, result);
    }

    @Override
    public String toString() {
        return String.join("\n", items);
    }
}
