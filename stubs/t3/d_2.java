/*
 * Stand-in for Drive's parent reference (not the real library): p(id) sets the parent's id.
 */
package t3;

public class d_2 {
    public String id;

    public d_2 p(String id) {
        this.id = id;
        return this;
    }
}
