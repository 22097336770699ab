/*
 * Stand-in for Drive's file list (not the real library): o() is the list of t3.b_2 items.
 */
package t3;

import java.util.List;

public class c_2 {
    private final List<b_2> items;

    public c_2(List<b_2> items) {
        this.items = items;
    }

    public List<b_2> o() {
        return items;
    }
}
