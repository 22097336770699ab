/*
 * Stand-in for Drive's parent reference (not the real library).
 */
package com.google.api.services.drive.model;

public class ParentReference {
    public String id;

    public ParentReference setId(String id) {
        this.id = id;
        return this;
    }
}
