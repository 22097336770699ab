/*
 * Stand-in for Drive's About resource (not the real library): the quota limit in bytes and the
 * bytes used.
 */
package com.google.api.services.drive.model;

public class About {
    private final Long limit;
    private final Long usage;

    public About(Long limit, Long usage) {
        this.limit = limit;
        this.usage = usage;
    }

    public Long getQuotaBytesTotal() {
        return limit;
    }

    public Long getQuotaBytesUsed() {
        return usage;
    }
}
