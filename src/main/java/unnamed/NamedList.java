/*
 * Pairs a name with a Vector of ListEntry objects appended in call order.
 */
package unnamed;

import java.util.Vector;

final class NamedList {
    String name;
    Vector entries;

    public NamedList() {
        this.entries = new Vector(10);
    }

    public final void addEntry(final ListEntry entry) {
        this.entries.addElement(entry);
    }
}
