/*
 * Stand-in for Drive's About resource (not the real library): o() the quota limit in bytes, p()
 * the bytes used.
 */
package t3;

public class a_2 {
    private final Long limit;
    private final Long usage;

    public a_2(Long limit, Long usage) {
        this.limit = limit;
        this.usage = usage;
    }

    public Long o() {
        return limit;
    }

    public Long p() {
        return usage;
    }
}
