/*
 * Stand-in for the Drive client's in-memory media content (not the real library).
 */
package l3;

public class c_2 {
    public final String type;
    public final byte[] data;

    public c_2(String type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
