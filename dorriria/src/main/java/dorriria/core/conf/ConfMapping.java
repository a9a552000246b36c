/*
 * Maps configuration sets through a collection of Items, each pairing a ConfExpr with a target
 * ConfSet. evaluate returns the union of the targets of every item whose expression holds for the
 * input.
 */
package dorriria.core.conf;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConfMapping {

    public static final ConfMapping EMPTY = new ConfMapping(CollectionUtil.EMPTY_SET);

    public final Collection<Item> items;

    ConfMapping(Collection<Item> items) {
        this.items = items;
    }

    /**
     * Example: items "a->x" and "!a->y" give {x} for input {a} and {y} for input {b}; with no
     * matching item the result is empty.
     */
    public ConfSet evaluate(ConfSet input) {
        ConfSet.Builder r = new ConfSet.Builder();
        for (Item e : items)
            e.select(input, r);
        return r.build();
    }

    @Override
    public String toString() {
        List<String> r = new ArrayList<String>(items.size());
        for (Item e : items)
            r.add(e.toString());
        // Sorting makes the text independent of the collection's iteration order.
        Collections.sort(r);
        return StringUtil.join(";", r);
    }

    public static class Item {// NOSONAR
        public final ConfExpr expr;
        public final ConfSet to;

        public Item(ConfExpr expr, ConfSet to) {
            this.expr = expr;
            this.to = to;
        }

        public void select(ConfSet input, ConfSet.Builder r) {
            if (expr.evaluate(input))
                r.addAll(to.asCollection());
        }

        @Override
        public String toString() {
            return expr.toString() + "->" + (to.toString());
        }
    }

}
